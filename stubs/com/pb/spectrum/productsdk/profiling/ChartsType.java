package com.pb.spectrum.productsdk.profiling;

/*
 * Stand-in for the host platform's API: the charts a statistic is shown in.
 */
public enum ChartsType {
    Widget, Frequency, Donut, StackedFrequency, Histogram, Percentile
}
