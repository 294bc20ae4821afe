package com.pb.spectrum.metadata.integration.api.model;

import java.io.Serializable;
import java.util.Map;

/*
 * Stand-in for the host platform's API: a model made from flat files, each with its options.
 */
public class InternalModelConfiguration {

    private String sourceType;
    private String modelName;
    private Map<String, Map<String, Serializable>> sourceNameToOptions;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Map<String, Map<String, Serializable>> getSourceNameToOptions() {
        return sourceNameToOptions;
    }

    public void setSourceNameToOptions(Map<String, Map<String, Serializable>> sourceNameToOptions) {
        this.sourceNameToOptions = sourceNameToOptions;
    }
}
