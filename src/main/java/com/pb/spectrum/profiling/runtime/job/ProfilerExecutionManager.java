/*
 * Contract for starting a profile against deployed source metadata and then managing that run: the
 * start method returns a long, and the status, cancel and store-deletion methods each take a
 * profile run id.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.metadata.SourceMetadataConfiguration;

public interface ProfilerExecutionManager {
    long configureAndRunProfile(SourceMetadataConfiguration sourceMetadataConfig, ProfileConfiguration profileConfig) throws ProfilerRuntimeException;
    ProfileExecutionResponse getProfileStatus(long profileRunId) throws ProfilerRuntimeException;
    void cancelProfileRun(long profileRunId, String comment) throws ProfilerRuntimeException;
    void deleteProfileRunStores(long profileRunId);

}
