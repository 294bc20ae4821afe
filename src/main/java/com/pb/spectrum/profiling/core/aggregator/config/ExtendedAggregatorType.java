package com.pb.spectrum.profiling.core.aggregator.config;

/**
 * Table-level aggregators computed over whole rows, besides the platform's column aggregators.
 */
public enum ExtendedAggregatorType {
    RowLevelCompleteness, RowLevelNullCountFrequency
}
