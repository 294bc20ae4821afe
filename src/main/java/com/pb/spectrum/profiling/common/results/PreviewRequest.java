/*
 * Mutable request a caller fills through setters and passes to ResultsGenerator.getPreview, which
 * reads the field name, value, window and required fields.
 */
package com.pb.spectrum.profiling.common.results;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

import java.util.List;
import java.util.Map;

/**
 * What to preview: the rows of one table run's index whose statistic field (fieldName) holds
 * value, in the 1-based inclusive window from..to, with only the required fields.
 */
public class PreviewRequest {

    private String previewFor;
    private String fieldName;
    /**
     * getPreview takes the index name from the client it is given, not from this field.
     */
    private IndexConfiguration indexConfiguration;
    /**
     * Both the fields fetched from each row and the column order of the result; getPreview needs
     * it non-null, since it turns it into an array.
     */
    private List<String> requiredFields;
    private String statsName;
    /**
     * Null makes getPreview match every row that has the field instead of rows equal to this
     * value.
     */
    private String value;
    /**
     * 1-based: from 1 and to 10 ask for the first ten rows, which getPreview turns into offset 0
     * and size 10.
     */
    private int from;
    /**
     * Inclusive, and must not be below from: from 5 and to 4 give a size of 0.
     */
    private int to;
    private String aggregatorType;
    private Map<String, Object> statisticsOptions;

    public void setPreviewFor(String previewFor) {
        this.previewFor = previewFor;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public IndexConfiguration getIndexConfiguration() {
        return indexConfiguration;
    }

    public void setIndexConfiguration(IndexConfiguration indexConfiguration) {
        this.indexConfiguration = indexConfiguration;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public void setStatsName(String statsName) {
        this.statsName = statsName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public void setStatisticsOptions(Map<String, Object> statisticsOptions) {
        this.statisticsOptions = statisticsOptions;
    }
}
