package com.pb.spectrum.profiling.config.job;

/**
 * The job configuration comes back as a plain string keyed by workspace id.
 */
public interface ProfilerJobConfigurationManager {
    /**
     * Get profiler job configuration.
     *
     * @param workspaceId workspace id value
     * @return profiler job configuration.
     */
    String getJob(String workspaceId);
}
