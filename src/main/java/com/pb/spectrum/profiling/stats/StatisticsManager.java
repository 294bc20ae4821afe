package com.pb.spectrum.profiling.stats;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;

import java.util.List;

/**
 * Stores and looks up profiling statistics at column, virtual column, table and model level; every
 * lookup is scoped by modelId.
 */
public interface StatisticsManager {

    /*
     * Operations for Statistics
     */
    public void storeStats(String clientName, List<Statistics> statisticsList) throws ProfilingException;

    /**
     * Addresses the column by columnId, while the other column methods take schema, table and
     * column names.
     */
    public AggregationResults fetchColumnLevelStatistics(long modelId, String columnId, String statisticId, 
            String dataProviderId, String analysisId) throws ProfilingException;

    public List<ColumnStatisticsEntity> fetchAvailableStatisticsForColumn(long modelId, String schemaName,
            String tableName, String columnName) throws ProfilingException;

    public List<StatsInfo> fetchStatsInfoListForColumn(long modelId, String schemaName,
            String tableName, String columnName) throws ProfilingException;

    public ColumnStatisticsEntity fetchColumnStatisticsEntity(long modelId, String schemaName, 
            String tableName, String columnName, String statisticsId) throws ProfilingException;

    /**
     * Parameter order differs from the other table methods: tableName comes before statisticId,
     * and schemaName is last.
     */
    public AggregationResults fetchTableLevelStatistics(long modelId, String tableName,
            String statisticId, String schemaName) throws ProfilingException;

    public List<TableStatisticsEntity> fetchAvailableStatisticsForTable(long modelId, String schemaName,
            String tableName) throws ProfilingException;

    public TableStatisticsEntity fetchTableStatisticsEntity(long modelId, String schemaName, 
            String tableName, String statisticsId) throws ProfilingException;

    public VirtualColumnStatisticsEntity fetchVirtualColumnStatisticsEntity(long modelId, String schemaName,
            String tableName, String virtualColumnId) throws ProfilingException;

    public List<StatsInfo> fetchStatsInfoListForTable(long modelId, String schemaName, String tableName)
            throws ProfilingException;

    /**
     * Model-level lookups take analysisId instead of schema or table names.
     */
    public List<StatsInfo> fetchStatsInfoListForModel(long modelId, String analysisId) throws ProfilingException;

    /**
     * Declared without public; interface methods are public either way.
     */
    AggregationResults fetchModelLevelStatistics(long modelId, String statisticName, String analysisId) throws ProfilingException;

    /**
     * Converts one entity to StatsInfo and, unlike the other methods, declares no
     * ProfilingException.
     */
    public StatsInfo getStatsInfo(ColumnStatisticsEntity columnStatistics);

}
