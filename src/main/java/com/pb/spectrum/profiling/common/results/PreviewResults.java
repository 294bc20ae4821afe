package com.pb.spectrum.profiling.common.results;

import java.util.List;
import java.util.Map;

/**
 * One window of preview rows: the column names, one map (column to value) per row, and the number
 * of all matching rows.
 */
public class PreviewResults {

    private final List<String> columns;
    private final List<Map<String, Object>> rows;
    private final long totalHits;

    public PreviewResults(List<String> columns, List<Map<String, Object>> rows, long totalHits) {
        this.columns = columns;
        this.rows = rows;
        this.totalHits = totalHits;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public long getTotalHits() {
        return totalHits;
    }
}
