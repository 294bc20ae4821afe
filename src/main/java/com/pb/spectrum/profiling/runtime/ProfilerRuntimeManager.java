package com.pb.spectrum.profiling.runtime;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.runtime.job.ProfileExecutionResponse;

import java.util.List;

public interface ProfilerRuntimeManager
{
    /* Run profile with given ID.
     *
     * @param profileConfigurationId - ID of profile to be run.
     * @return unique run ID for this run.
     */
    long runProfile(String profileConfigurationId) throws ProfilerRuntimeException;

    /* Cancel profile run with given ID.
     *
     * @param profileRunId - run ID of the profile to be cancelled.
     */
    void cancelProfileRun(long profileRunId) throws ProfilerRuntimeException;

    /* Fetch name of profile corresponding to profile run with given ID.
      *
      * @param profileRunId - run ID of the profile.
      */
    String getProfileNameForRun(long profileRunId);

    /* Get profile run status for the given profile - may need to poll periodically.
     *
     * @param profileRunId - run ID of profile run whose status needs to be retrieved.
     * @param profileName - name of the profile in question
     * @return profile status encapsulated in a ProfileExecutionResponse
     */
    ProfileExecutionResponse getProfileStatus(long profileRunId, String profileName) throws ProfilerRuntimeException;

    /** Fetch latest runtime entry for the given profile.
     *
     * @param profileId - ID of the profile in question
     * @return the runtime entity containing the status of latest run
     */
    ProfileRuntimeEntity getLatestProfileRuntimeEntity(String profileId) throws ProfilerRuntimeException;
    /**
     * Returns the run with this id, or null when no such run exists.
     */
    ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) throws ProfilerRuntimeException;

    /**
     * True only when no run of the profile is submitted, queued or in progress. A profile with no
     * runs counts as modifiable.
     */
    boolean isInModifiableState(String profileId);
    /**
     * A null or empty id list returns the history of all profiles.
     */
    List<ProfileInfo> fetchHistory(List<String> profileIds) throws ProfilingException;
    /**
     * Removes the stored runs first, then each run's stores. A null or empty list does nothing.
     */
    void deleteHistory(List<Long> profileRunIds);

    /**
     * Sums the records processed across all tables of the run; a run with no table entries gives
     * 0.
     */
    long getTotalRecordsProcessed(long profileRunId);

}
