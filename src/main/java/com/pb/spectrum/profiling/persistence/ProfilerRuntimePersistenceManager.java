package com.pb.spectrum.profiling.persistence;

import java.util.List;

/**
 * Manager to perform persistence operations related to Profiles and Profile run information.
 */
public interface ProfilerRuntimePersistenceManager {

    /**
     * Persist profiling controller table row.
     *
     * @param profileRuntimeEntity row to persist.
     * @return updated row.
     */
    ProfileRuntimeEntity insertRuntimeEntity(ProfileRuntimeEntity profileRuntimeEntity);

    /**
     * Persist profiling runtime table row.
     *
     * @param profileRuntimeToTableEntity row to insert.
     * @return updated row.
     */
    ProfileRuntimeToTableEntity insertRuntimeToTableEntity(ProfileRuntimeToTableEntity profileRuntimeToTableEntity);

    /**
     * Updates a specific field value of profiling controller table.
     *
     * @param profileRunId controller table's primary key to find a correct row.
     * @param fieldName  name of the column to update.
     * @param value       value to update.
     */
    void updateRuntimeEntity(long profileRunId, String fieldName, Object value);

    /**
     * Updates a specific field value of profiling runtime table.
     *
     * @param profileTableRunId runtime table's primary key to find a correct row.
     * @param fieldName         column to update.
     * @param value              value to update.
     */
    void updateRuntimeToTableEntity(String profileTableRunId, String fieldName, Object value);

    /**
     * Get latest profile entity from database.
     * @param profileId profile id of the profile entity to fetch
     * @return Profile entity if exists otherwise returns null
     */
    ProfileRuntimeEntity getLatestProfileEntity(String profileId);
    /**
     * To fetch a set of profile entities having corresponding index
     * @param profileId profile id of the profiles entity to fetch
     * @param numberToKeep number of profile runs to keep
     * @return list of profile entity if exists otherwise returns null
     */
    List<ProfileRuntimeEntity> getOldProfileEntitiesHavingIndex(String profileId, int numberToKeep);

    /**
     * To fetch profile table run entities for a given profile run
     * @param profileRunId run id for profile
     * @return list of profile table run entities
     */
    List<ProfileRuntimeToTableEntity> getProfileRuntimeTableEntities(long profileRunId );

    /**
     * To fetch all profile runs for a given profile
     * @param profileId profile id
     * @return list of profile runs for the profile
     */
    List<ProfileRuntimeEntity> getProfileEntities(String profileId);

    /**
     * To fetch profile runs for a given list of profile Ids.
     * @param profileIds list of profile ids to fetch
     * @return list of profile entities matching the passed profile ids list
     */
    List<ProfileRuntimeEntity> getProfileEntities(List<String> profileIds);


    /**
     * Fetches runs by their stored Status text. Status is a plain String on ProfileRuntimeEntity,
     * so the values passed in must be spelled exactly as they were written for any run to match.
     */
    List<ProfileRuntimeEntity> getProfilesByStatus(List<String> profileStatus);
    /**
     * To delete set of profile run ids
     * @param profileRunIds
     */
    void deleteProfileRuns(List<Long> profileRunIds);

    /**
     * Gets the latest sequence number.
     *
     * @return sequence number.
     */
    long getNextSequenceNumber();

    /**
     * To get profile runtime entity for a profile run id
     * @param profileRunId profile run id
     * @return profile runtime entity
     */
    ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId);

    /**
     * To fetch profile runtime to table entity for a given profile run id, model name and table name
     * @param profileRunId profile run id
     * @param modelName model to profile
     * @param tableName table to profile
     * @return instance of ProfileRuntimeToTableEntity if available otherwise null
     */
    ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(long profileRunId, String modelName, String tableName);

    /**
     * To fetch all profile table runtime entities for a profileRunId and ModelName
     * @param profileRunId profile run id
     * @param modelName model to profile
     * @return list of profile table runtimes
     */
    List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName);

}
