package com.pb.spectrum.profiling.core.results;

/**
 * Preview of the rows behind a column statistic.
 */
public class ColumnResultsGenerator extends ResultsGenerator {
}
