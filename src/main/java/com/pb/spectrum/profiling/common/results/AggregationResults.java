package com.pb.spectrum.profiling.common.results;

import java.util.Map;

/**
 * Results of one aggregator: named values, the number of records aggregated and the aggregator's
 * options.
 */
public interface AggregationResults {

    Map<String, Object> getResults();

    /**
     * Adds all the given results to these, replacing values of the same name.
     */
    void addResults(Map<String, Object> results);

    Object getResult(String name);

    long getTotalRecordCount();

    void setTotalRecordCount(long totalRecordCount);

    Map<String, Object> getOptions();
}
