/*
 * Builds previews of profiled data for one statistic. It looks up the statistic's metadata through
 * the statistics manager and checks that the run has an index. It then assembles a PreviewRequest
 * from the run's stored profile configuration and its table runtime record, and passes it with a
 * data store client to a results generator. Column previews use ColumnResultsGenerator, and table
 * previews use TableResultsGenerator or, when the table statistic lookup fails,
 * VirtualColumnResultGenerator. Both public methods return null when the run record is missing or
 * reports no index, and all four setters must be called before use.
 */
package com.pb.spectrum.profiling.stats.preview;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.config.entities.ConnectionProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ConnectionSource;
import com.pb.spectrum.profiling.config.entities.DataModel;
import com.pb.spectrum.profiling.config.entities.FileModel;
import com.pb.spectrum.profiling.config.entities.FileProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ModelProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.persistence.ProfilerConfigurationPersistenceManager;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.results.ResultsGenerator;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;
import com.pb.spectrum.profiling.core.results.VirtualColumnResultGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.stats.StatisticsManager;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PreviewManagerImpl implements PreviewManager {

    /**
     * Supplies the statistic metadata copied into the request: store field name, statistic name,
     * aggregator type and options.
     */
    private StatisticsManager statisticsManager;
    /**
     * Read twice per preview: once for the index check, and again inside buildPreviewRequest
     * together with the table runtime record.
     */
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private ProfilerConfigurationPersistenceManager profilerConfigurationPersistenceManager;
    private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;

    public void setProfilingDataStoreClientFactory(ProfilingDataStoreClientFactory profilingDataStoreClientFactory) {
        this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
    }

    public void setProfilerConfigurationPersistenceManager(ProfilerConfigurationPersistenceManager
                                                               profilerConfigurationPersistenceManager) {
        this.profilerConfigurationPersistenceManager = profilerConfigurationPersistenceManager;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager
                                                         profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    public void setStatisticsManager(StatisticsManager statisticsManager) {
        this.statisticsManager = statisticsManager;
    }


    /**
     * The statistic lookup runs before the index check, so a missing column statistic raises
     * ProfilingException even for a run whose index does not exist.
     */
    @Override
    public PreviewResults getColumnPreview(long profileRunId, String modelName, String tableName, String columnName, String statsId, String value, int from, int to) throws ProfilingException {

        // Fetch column statistics metadata from ProfileRuntime Persistence
        ColumnStatisticsEntity columnStatisticsEntity = statisticsManager.fetchColumnStatisticsEntity(profileRunId,
                modelName,
                tableName,
                columnName, statsId);

        PreviewResults previewResults;
        ColumnResultsGenerator columnResultsGenerator = new ColumnResultsGenerator();

        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);

        // A null run record, or one without an index, gives a null result rather than an error;
        // the store is queried only when the index exists.
        if (profileRuntimeEntity != null && profileRuntimeEntity.isIndexExist()) {
            // Here previewFor is the column name, while getTablePreview passes the table name.
            PreviewRequest previewRequest = buildPreviewRequest(columnStatisticsEntity, profileRunId, modelName,
                    tableName,
                    columnName, value, from, to);
            previewResults = columnResultsGenerator.getPreview(getProfilingStoreClient(previewRequest),
                    previewRequest);
        } else {
            previewResults = null;
        }

        return previewResults;


    }

    @Override
    public PreviewResults getTablePreview(long profileRunId, String modelName, String tableName, String statsId, String
            value,
                                          int from,
                                          int to)
            throws ProfilingException {
        PreviewResults previewResults;
        Statistics statisticsEntity;
        ResultsGenerator resultsGenerator;

        // Fetch Either Table Statistics metadata or Virtual Statistics metadata from ProfileRuntime Persistence
        try {
             // Table statistics are tried first. Any ProfilingException from this lookup, not only
             // a missing statistic, moves on to the virtual column lookup.
             statisticsEntity = statisticsManager.fetchTableStatisticsEntity(profileRunId,
                    modelName,
                    tableName, statsId);
            resultsGenerator = new TableResultsGenerator();
        } catch (ProfilingException pe) {
            // The generator is chosen together with the entity, so a virtual column statistic is
            // always previewed by VirtualColumnResultGenerator. A ProfilingException from this
            // second lookup propagates to the caller.
            statisticsEntity = statisticsManager.fetchVirtualColumnStatisticsEntity(profileRunId,
                    modelName,
                    tableName, statsId);
            resultsGenerator = new VirtualColumnResultGenerator();
        }

        // Generate actual preview from ES
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);

        if (profileRuntimeEntity != null && profileRuntimeEntity.isIndexExist()) {
            // The table name fills both the tableName and the previewFor arguments.
            PreviewRequest previewRequest = buildPreviewRequest(statisticsEntity, profileRunId, modelName, tableName, tableName, value, from, to);
            previewResults = resultsGenerator.getPreview(getProfilingStoreClient(previewRequest), previewRequest);
        } else {
            previewResults = null;
        }

        return previewResults;

    }


    /**
     * Collects the column names of the requested table from the run's stored profile
     * configuration. It then copies the statistic's store field name, name, aggregator type and
     * options, plus the caller's value and range, into a new PreviewRequest. Precondition: a run
     * record exists for profileRunId, which both callers check before calling.
     */
    private PreviewRequest buildPreviewRequest(Statistics statistics, long profileRunId, String modelName, String
            tableName, String previewFor, String value, int from, int to) throws ProfilingException {

        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity
                (profileRunId);
        try {
            ProfileRuntimeToTableEntity profileRuntimeToTableEntity = profilerRuntimePersistenceManager
                    .getProfilerRuntimeTableEntity(profileRunId, modelName,
                    tableName);

            List<String> columnNames = new ArrayList<>();

            // The configuration JSON is parsed into the subtype that matches the run type, and the
            // casts in the switch below rely on that.
            ProfileConfiguration profileConfiguration = ProfilerCommonUtil.getProfileConfiguration
                    (profileRuntimeEntity.getProfileConfigurationAsJSON(), profileRuntimeEntity.getType());

            // Each case flattens the columns of every table named tableName within the matching
            // models. Example: a Model run with models A and B, modelName A and table T with
            // columns id and name yields [id, name]. No match, or a run type with no case here,
            // leaves the list empty.
            switch (profileRuntimeEntity.getType()) {
                case Model:
                    ModelProfileConfiguration modelProfileConfiguration = (ModelProfileConfiguration) profileConfiguration;
                    List<DataModel> dataModels = modelProfileConfiguration.getDataModels();
                    columnNames = dataModels.stream()
                            .filter(dataModel -> modelName.equals(dataModel.getModelInfo().getName()))
                            .flatMap(dataModel -> dataModel.getTables().stream()
                                    .filter(table -> tableName.equals(table.getName()))
                                    .flatMap(table -> table.getColumns().stream()
                                            .map(Field::getName)))
                            .collect(Collectors.toList());
                    break;


                // Connection runs match modelName against the data source name instead of a model
                // name.
                case Connection:
                    ConnectionProfileConfiguration connectionProfileConfiguration = (ConnectionProfileConfiguration)
                            profileConfiguration;
                    List<ConnectionSource> connectionSources = connectionProfileConfiguration.getDataModels();
                    columnNames = connectionSources.stream()
                            .filter(dataModel -> modelName.equals(dataModel.getDataSourceInfo().getDataSourceName()))
                            .flatMap(dataModel -> dataModel.getTables().stream()
                                    .filter(table -> tableName.equals(table.getName()))
                                    .flatMap(table -> table.getColumns().stream()
                                            .map(Field::getName)))
                            .collect(Collectors.toList());

                    break;

                // File runs ignore modelName and gather the columns of every table named tableName
                // across all file models, so two file models with such a table contribute both
                // column sets.
                case File:
                    FileProfileConfiguration fileProfileConfiguration = (FileProfileConfiguration) profileConfiguration;
                    List<FileModel> fileModels = fileProfileConfiguration.getDataModels();
                    columnNames = fileModels.stream()
                            .flatMap(fileModel -> fileModel.getTables().stream()
                                    .filter(table -> tableName.equals(table.getName()))
                                    .flatMap(table -> table.getColumns().stream()
                                            .map(Field::getName)))
                            .collect(Collectors.toList());

                    break;
            }

            // The index configuration is derived from the table runtime id rather than the run id.
            IndexConfiguration indexConfiguration = ProfilingUtil.getDefaultIndexConfiguration
                    (profileRuntimeToTableEntity.getProfileTableRuntimeId());

            PreviewRequest previewRequest = new PreviewRequest();
            previewRequest.setPreviewFor(previewFor);
            previewRequest.setFieldName(statistics.getProfilingStoreFieldName());
            previewRequest.setIndexConfiguration(indexConfiguration);
            // Holds every column of the table, even for a column preview.
            previewRequest.setRequiredFields(columnNames);
            previewRequest.setStatsName(statistics.getStatisticsName());
            previewRequest.setValue(value);
            previewRequest.setFrom(from);
            previewRequest.setTo(to);
            previewRequest.setAggregatorType(statistics.getAggregatorType());
            previewRequest.setStatisticsOptions(statistics.getAggregationResults().getOptions());
            return previewRequest;

        } catch(IOException e) {
            throw new ProfilingException(e);
        }
    }

    /**
     * Asks the factory for an ES client bound to the request's index configuration on each preview
     * call. The client goes straight to the generator and is not kept here.
     */
    private ProfilingStoreClient getProfilingStoreClient(PreviewRequest previewRequest) throws ProfilingException {
        return profilingDataStoreClientFactory.createESClient(previewRequest.getIndexConfiguration());
    }

}
