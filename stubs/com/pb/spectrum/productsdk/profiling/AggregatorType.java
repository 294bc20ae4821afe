package com.pb.spectrum.productsdk.profiling;

/*
 * Stand-in for the host platform's API: the aggregators a profiling job computes.
 */
public enum AggregatorType {
    Avg, Stddev, Max, Min, Variance, Frequency, Completeness, Unique, ValidityAggregator, FrequencyBreakDown,
    DateHistogram, Histogram, Percentile, SemanticTypeAggregator
}
