package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.Serializable;

/**
 * Serializable summary of one column in a run. The KPIs are created eagerly and have no setters,
 * so callers add results to these instances.
 */
public class ColumnSummary implements Serializable {

    private String columnName;
    private String columnType;
    private AggregationResults completenessKPI = new AggregationResultsImpl();
    private AggregationResults detectedTypeKPI = new AggregationResultsImpl();
    private AggregationResults uniquenessKPI = new AggregationResultsImpl();

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public AggregationResults getCompletenessKPI() {
        return completenessKPI;
    }

    public AggregationResults getDetectedTypeKPI() {
        return detectedTypeKPI;
    }

    public AggregationResults getUniquenessKPI() {
        return uniquenessKPI;
    }
}
