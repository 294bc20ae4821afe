/*
 * Sampler backed by the map passed to its constructor; getConfig looks keys up in that same map,
 * so later changes to the map show through lookups.
 */
package com.pb.spectrum.profiling.config.sampling;

import java.io.IOException;
import java.util.Map;

public class LimitSampler implements Sampler {
    Map<String, Object> configuration;

    LimitSampler(Map<String, Object> configuration) throws IOException {
        this.configuration = configuration;
    }


    @Override
    public Object getConfig(String key) {
        return configuration.get(key);
    }
}
