/*
 * Declares the statistics store contract: one write path and read paths at column, virtual column,
 * table and model scope. Writes take a String profileTableRunId while reads take a numeric
 * profileRunId. Read methods come in three shapes, parsed AggregationResults for one statistic,
 * stored entity rows, and StatsInfo summaries, and not every scope offers all three.
 */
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
 * lookup is scoped by profileRunId.
 */
public interface StatisticsManager {

    /*
     * Operations for Statistics
     */
    public void storeStats(String profileTableRunId, List<Statistics> statisticsList) throws ProfilingException;

    /**
     * Returns one column statistic, picked by statsId, as AggregationResults rather than as its
     * entity.
     */
    public AggregationResults fetchColumnLevelStatistics(long profileRunId, String modelName, String tableName,
            String columnName, String statsId) throws ProfilingException;

    public List<ColumnStatisticsEntity> fetchAvailableStatisticsForColumn(long profileRunId, String modelName,
            String tableName, String columnName) throws ProfilingException;

    /**
     * Same column scope as the entity list above, but as StatsInfo summaries.
     */
    public List<StatsInfo> fetchStatsInfoListForColumn(long profileRunId, String modelName,
            String tableName, String columnName) throws ProfilingException;

    public ColumnStatisticsEntity fetchColumnStatisticsEntity(long profileRunId, String modelName,
            String tableName, String columnName, String statsId) throws ProfilingException;

    public AggregationResults fetchTableLevelStatistics(long profileRunId, String modelName,
            String tableName, String statsId) throws ProfilingException;

    public List<TableStatisticsEntity> fetchAvailableStatisticsForTable(long profileRunId, String modelName,
            String tableName) throws ProfilingException;

    public TableStatisticsEntity fetchTableStatisticsEntity(long profileRunId, String modelName,
            String tableName, String statsId) throws ProfilingException;

    /**
     * Takes no column name: a virtual column statistic is picked by table and statsId alone.
     */
    public VirtualColumnStatisticsEntity fetchVirtualColumnStatisticsEntity(long profileRunId, String modelName,
            String tableName, String statsId) throws ProfilingException;

    public List<StatsInfo> fetchStatsInfoListForTable(long profileRunId, String modelName, String tableName)
            throws ProfilingException;

    /**
     * Model-level lookups take only the run and the model name.
     */
    public List<StatsInfo> fetchStatsInfoListForModel(long profileRunId, String modelName) throws ProfilingException;

    /**
     * Unlike the other single-statistic reads, this one selects by statsName rather than statsId.
     */
    AggregationResults fetchModelLevelStatistics(long profileRunId, String modelName, String statsName) throws ProfilingException;

    /**
     * The one method with no run scope and no checked exception; it takes a column entity instead
     * of lookup keys and yields its StatsInfo.
     */
    public StatsInfo getStatsInfo(ColumnStatisticsEntity columnStatisticsEntity);

}
