package com.pb.spectrum.profiling.core.results;

/**
 * Preview of the rows behind a virtual-column statistic.
 */
public class VirtualColumnResultGenerator extends ResultsGenerator {
}
