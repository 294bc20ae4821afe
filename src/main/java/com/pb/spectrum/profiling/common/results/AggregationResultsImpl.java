/*
 * Mutable holder whose getters return the live maps, so a caller that changes the returned results
 * or options changes this object. addResults and addResult both overwrite a value of the same
 * name.
 */
package com.pb.spectrum.profiling.common.results;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default aggregation results. A default ObjectMapper writes and reads it (see ResultsFactory);
 * the maps have no setters, so Jackson sets their fields.
 */
public class AggregationResultsImpl implements AggregationResults, Serializable {

    /**
     * LinkedHashMap keeps results in insertion order, the order in which they are written to JSON
     * and read back.
     */
    private LinkedHashMap<String, Object> results = new LinkedHashMap<>();
    /**
     * Zero until set; nothing here derives it from the results.
     */
    private long totalRecordCount;
    private String description;
    /**
     * Like results, starts empty rather than null, so getOptions never returns null unless Jackson
     * reads a null into it.
     */
    private LinkedHashMap<String, Object> options = new LinkedHashMap<>();

    @Override
    public Map<String, Object> getResults() {
        return results;
    }

    @Override
    public void addResults(Map<String, Object> results) {
        this.results.putAll(results);
    }

    public void addResult(String name, Object value) {
        results.put(name, value);
    }

    @Override
    public Object getResult(String name) {
        return results.get(name);
    }

    @Override
    public long getTotalRecordCount() {
        return totalRecordCount;
    }

    @Override
    public void setTotalRecordCount(long totalRecordCount) {
        this.totalRecordCount = totalRecordCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getOptions() {
        return options;
    }
}
