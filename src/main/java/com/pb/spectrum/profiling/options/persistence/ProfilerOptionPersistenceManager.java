package com.pb.spectrum.profiling.options.persistence;

import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;

/**
 * Persistence interface for profile option entity.
 */
public interface ProfilerOptionPersistenceManager {
    /**
     * Creates a profile option.
     * @param profilerOption profile option object.
     * @throws ProfilingPersistenceException persistence layer exception.
     */
    void createOption(ProfilerOption profilerOption) throws ProfilingPersistenceException;

    /**
     * Fetches a profile option from persistence layer.
     * @param name name of profile option.
     * @return profile option with name passed, if found.
     * @throws ProfilingPersistenceException persistence layer exception.
     */
    ProfilerOption getProfilerOption (String name) throws ProfilingPersistenceException;

    /**
     * Updates a profile option.
     * @param name name of profile option
     * @param fieldName field in profile option to update.
     * @param optionsMapAsJSON value of option being updated.
     */
    void update(String name,String fieldName, Object optionsMapAsJSON);

}
