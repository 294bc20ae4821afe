package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

/**
 * Stores and finds virtual column statistics by table run and statistic id.
 */
public interface VirtualColumnStatisticsPersistenceManager {

    void persistStatistics(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity);

    /**
     * @throws ProfilingException when the table run has no such statistic.
     */
    VirtualColumnStatisticsEntity fetchStatisticsByStatId(String profileTableRuntimeId, String statsId)
            throws ProfilingException;

    List<VirtualColumnStatisticsEntity> fetchStatistics(String profileTableRuntimeId);
}
