package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

/**
 * Stores and finds table statistics by table run and statistic id.
 */
public interface TableStatisticsPersistenceManager {

    void persistStatistics(TableStatisticsEntity tableStatisticsEntity);

    List<TableStatisticsEntity> fetchStatistics(String profileTableRuntimeId);

    /**
     * @throws ProfilingException when the table run has no such statistic.
     */
    TableStatisticsEntity fetchStatistics(String profileTableRuntimeId, String statsId) throws ProfilingException;
}
