package com.pb.spectrum.profiling.common.deployable;

import com.pb.spectrum.productsdk.profiling.ChartsType;

import java.util.HashMap;
import java.util.Map;

/**
 * Per deployed rule: the group and the chart type of each of its aggregators, keyed by the
 * aggregator's label (the statistic name the profiling job stores).
 */
public class DeployedRulesMetadata {

    private final Map<String, String> aggregatorLabelToGroupMap = new HashMap<>();
    private final Map<String, ChartsType> aggregatorLabelToChartMap = new HashMap<>();

    public Map<String, String> getAggregatorLabelToGroupMap() {
        return aggregatorLabelToGroupMap;
    }

    public Map<String, ChartsType> getAggregatorLabelToChartMap() {
        return aggregatorLabelToChartMap;
    }
}
