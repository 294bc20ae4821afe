/*
 * Persisted base whose @Property names are the stored column names; subclasses such as
 * ColumnStatisticsEntity add the level-specific key and carry @NodeEntity. The queries in
 * ColumnStatisticsPersistenceManagerImpl use the strings profileTableRuntimeId, columnName and
 * statisticsID, which match these Java field names, so renaming a field changes what those queries
 * match. Results are kept only as one JSON string and read back through ResultsFactory.
 */
package com.pb.spectrum.profiling.core.stats.persistence;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.stats.ResultsFactory;

/**
 * What every stored statistic of a table run holds. The profiling job builds the statistics.
 */
public abstract class StatisticsEntity implements Statistics {

    /**
     * Generated when the entity is first stored.
     */
    @Id(autoGenerate = true)
    @Property(name = "Id")
    private String id;

    /**
     * Ties the statistic to one table run; ProfilingUtil derives that run's index name from a run
     * id of this kind.
     */
    @Property(name = "ProfileTableRuntimeId")
    private String profileTableRuntimeId;

    /**
     * Looked up together with the run id and the column name to find a single statistic.
     */
    @Property(name = "StatisticsID")
    private String statisticsID;

    @Property(name = "StatisticsName")
    private String statisticsName;

    @Property(name = "RuleName")
    private String ruleName;

    @Property(name = "AggregatorType")
    private String aggregatorType;

    /**
     * Returned as the Statistics store field, the index field that holds this statistic's value
     * per row.
     */
    @Property(name = "ProfilingStoreFieldName")
    private String profilingStoreFieldName;

    /**
     * One text property holds results of any shape, so new result names need no new stored
     * columns.
     */
    @Property(name = "StatisticsAsJSON")
    private String statisticsAsJSON;

    public String getProfileTableRuntimeId() {
        return profileTableRuntimeId;
    }

    public void setProfileTableRuntimeId(String profileTableRuntimeId) {
        this.profileTableRuntimeId = profileTableRuntimeId;
    }

    public String getStatisticsID() {
        return statisticsID;
    }

    public void setStatisticsID(String statisticsID) {
        this.statisticsID = statisticsID;
    }

    @Override
    public String getStatisticsName() {
        return statisticsName;
    }

    public void setStatisticsName(String statisticsName) {
        this.statisticsName = statisticsName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    @Override
    public String getAggregatorType() {
        return aggregatorType;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    @Override
    public String getProfilingStoreFieldName() {
        return profilingStoreFieldName;
    }

    public void setProfilingStoreFieldName(String profilingStoreFieldName) {
        this.profilingStoreFieldName = profilingStoreFieldName;
    }

    /**
     * The aggregation results as JSON, as the default mapper writes an AggregationResultsImpl.
     */
    public String getStatisticsAsJSON() {
        return statisticsAsJSON;
    }

    public void setStatisticsAsJSON(String statisticsAsJSON) {
        this.statisticsAsJSON = statisticsAsJSON;
    }

    @Override
    public AggregationResults getAggregationResults() throws ProfilingException {
        // Results are read from statisticsAsJSON through ResultsFactory on each call; nothing here
        // writes them back, so changing stored results means setting the JSON string.
        return ResultsFactory.getProfilingResults("", statisticsAsJSON);
    }
}
