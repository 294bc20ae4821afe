package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

/**
 * Stores and finds column statistics by table run, column name and statistic id.
 */
public interface ColumnStatisticsPersistenceManager {

    void persistStatistics(ColumnStatisticsEntity columnStatisticsEntity);

    /**
     * @throws ProfilingException when the column has no such statistic in the table run.
     */
    ColumnStatisticsEntity fetchStatistics(String profileTableRuntimeId, String columnName, String statsId)
            throws ProfilingException;

    List<ColumnStatisticsEntity> fetchStatistics(String profileTableRuntimeId, String columnName);
}
