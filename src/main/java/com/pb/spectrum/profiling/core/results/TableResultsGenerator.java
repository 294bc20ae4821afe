package com.pb.spectrum.profiling.core.results;

/**
 * Preview of the rows behind a table statistic.
 */
public class TableResultsGenerator extends ResultsGenerator {
}
