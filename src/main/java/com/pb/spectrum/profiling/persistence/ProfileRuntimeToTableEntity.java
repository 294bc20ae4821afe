package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

/**
 * Entity for non-user configurable information, state information, and audit information on the current table run of a profile.
 */
@NodeEntity
public class ProfileRuntimeToTableEntity {

    /**
     * This id has no setter; it is generated when the row is inserted. Until then it is null, so
     * read it from the row that insertRuntimeToTableEntity returns.
     */
    @Id(autoGenerate = true)
    @Property(name = "ProfileTableRuntimeId")
    private String profileTableRuntimeId;

    /**
     * Id of the job that processes this table, kept as text.
     */
    @Property(name = "JobId")
    private String jobId;

    /**
     * Links this row to ProfileRuntimeEntity's ProfileRunId. One run has many table rows, which
     * getProfileRuntimeTableEntities fetches.
     */
    @Property(name = "ProfileRunId")
    private long profileRunId;

    /**
     * Together with ProfileRunId, ModelName and TableName form the lookup used by
     * getProfilerRuntimeTableEntity, which returns a single row.
     */
    @Property(name = "ModelName")
    private String modelName;

    @Property(name = "TableName")
    private String tableName;


    /**
     * Starts at 0 and holds whatever count was last written for this table.
     */
    @Property(name = "RecordsProcessed")
    private long  recordsProcessed;

    /**
     * Get job id referencing job ID for computer job.
     * @return  job id referencing job ID for computer job.
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * Set  job id referencing job ID for computer job.
     * @param  jobId job id referencing job ID for computer job.
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
    /**
     * Get Id referencing unique id in persistence layer.
     * @return Id referencing unique id in persistence layer.
     */
    public String getProfileTableRuntimeId() {
        return profileTableRuntimeId;
    }

    /**
     * Set profile run id referencing {@link ProfileRuntimeEntity#profileRunId}.
     * @param  profileRunId profile run id referencing {@link ProfileRuntimeEntity#profileRunId}.
     */
    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }

    /**
     * Get table name being profiled.
     * @return table name being profiled.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Set table name being profiled.
     * @param tableName table name being profiled
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Get model which table belongs to.
     * @return model which table belongs to.
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * Set model on which table resides.
     * @param modelName model which table resides on.
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Get number of records profiles for table being processed.
     * @return number of records profiles for table being processed.
     */
    public long getRecordsProcessed() {
        return recordsProcessed;
    }

    /**
     * Set number of records processed.
     * @param recordsProcessed number of records processed.
     */
    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }
   }
