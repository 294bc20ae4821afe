package com.pb.spectrum.profiling.options;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.Map;

/**
 * Manager class for Profile options.
 */
public interface ProfilerOptionManager {

    /**
     * Fetches the global profiling option configured for this instance.
     *
     * @return the default profiling option configured for this instance.
     */
    Map<String, Object> getProfilingOptions() throws ProfilingException;

    /**
     * Updates the global profiling option.
     *
     * @param profilerOption map of option names to values.
     */
    void updateOption(Map<String, Object> profilerOption) throws ProfilingException;
}
