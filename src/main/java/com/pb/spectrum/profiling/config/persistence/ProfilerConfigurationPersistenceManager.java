package com.pb.spectrum.profiling.config.persistence;

import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;

import java.util.List;

/**
 *         Profiler configuration persistence manager
 */
public interface ProfilerConfigurationPersistenceManager {


    /**
     * Returns the entity as persisted; a generated profile id shows up there.
     */
    ProfileEntity createProfile(ProfileEntity profile) throws ProfilingPersistenceException;

    /**
     * Fetches all stored profiles from database.
     */
    List<ProfileEntity> fetchAllProfiles();

    void deleteProfile(String profileId);

    ProfileEntity getProfile(String profileId) throws ProfilingPersistenceException;

    /**
     * fieldName is the ProfileEntity field to overwrite for the profile with the given id.
     */
    void update(String profileId, String fieldName, Object value);


}
