package com.pb.spectrum.profiling.config.sampling;

import java.util.Map;

/**
 * How the rows of each table are sampled: the sampler type, such as "TOP", and its settings, such
 * as "count".
 */
public class SamplingConfiguration {

    private String type;

    private Map<String, Object> configuration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<String, Object> configuration) {
        this.configuration = configuration;
    }
}
