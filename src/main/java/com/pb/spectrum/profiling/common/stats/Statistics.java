package com.pb.spectrum.profiling.common.stats;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;

/**
 * A statistic stored for one table run: column, virtual column or table level.
 */
public interface Statistics {

    String getStatisticsName();

    String getAggregatorType();

    /**
     * The field in the table run's index that holds this statistic's value per row.
     */
    String getProfilingStoreFieldName();

    AggregationResults getAggregationResults() throws ProfilingException;
}
