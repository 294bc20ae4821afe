/*
 * Contract for reading a sampler's settings by key as untyped values.
 */
package com.pb.spectrum.profiling.config.sampling;

public interface Sampler {
    Object getConfig(String configKey);
}
