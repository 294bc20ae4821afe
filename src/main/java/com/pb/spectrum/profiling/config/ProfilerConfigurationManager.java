package com.pb.spectrum.profiling.config;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.RuleInfo;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;

import java.util.Collection;
import java.util.List;

/**
 * Manages stored profile configurations, the run information recorded for them, and the profiling
 * rules available to them. Profiles are addressed by the string id that createProfile returns. The
 * two getProfileInfo overloads differ only in which run they describe: the latest one, or the run
 * with the given id. listProfileInfos, listRules and listRulesInfo declare no checked exception,
 * so any failure in them can only surface as an unchecked exception.
 */
public interface ProfilerConfigurationManager {

    /**
     * Creates a new profile configuration in the system.
     *
     * @param profileConfiguration profile configuration to be created
     * @return id of the profile configuration entity
     * @throws ProfilingException in case of error in creating profile configuration
     */
    public String createProfile(ProfileConfiguration profileConfiguration) throws ProfilingException;

    /**
     * Gets the profile configuration.
     *
     * @param profileId id of the profile configuration entity
     * @return profile configuration
     * @throws ProfilingException in case of error in fetching profile configuration
     */
    public ProfileConfiguration getProfileConfiguration(String profileId) throws ProfilingException;

    /**
     * Lists all the profile configurations saved in the system.
     *
     * @return list of profile configurations
     * @throws ProfilingException in case of error in fetching profile configurations
     */
    public List<ProfileConfiguration> listProfiles() throws ProfilingException;

    /**
     * Deletes specified profile
     *
     * @param profileId id of profile configuration to be deleted
     * @throws ProfilingException in case of error in deleting profile configuration
     */
    public void deleteProfile(String profileId) throws ProfilingException;

    /**
     * Gets the latest profile info of the profile configuration.
     *
     * @param profileId id of the profile configuration
     * @return profile info
     * @throws ProfilingException in case of error in fetching profile info
     */
    public ProfileInfo getProfileInfo(String profileId) throws ProfilingException;

    /**
     * Gets the profile info of given profile and a given profile run id.
     *
     * @param profileId    id of profile configuration
     * @param profileRunId id of profile run time
     * @return profile info
     * @throws ProfilingException in case of error in fetching profile info
     */
    public ProfileInfo getProfileInfo(String profileId, long profileRunId) throws ProfilingException;

    /**
     * Lists profile infos of all the profiles in the system.
     *
     * @return list of profile infos
     */
    public List<ProfileInfo> listProfileInfos();

    /**
     * Lists all known rules in the rules repository.
     *
     * @return list of rules.
     */
    public Collection<String> listRules();

    /**
     * Lists info of all known rules in the rules repository.
     *
     * @return list of rule infos.
     */
    public List<RuleInfo> listRulesInfo();

    /**
     * Updates the profile configuration
     *
     * @param profileConfiguration profile configuration to be updated
     * @throws ProfilingException in case of error in updating profile configuration
     */
    public void updateProfile(ProfileConfiguration profileConfiguration) throws ProfilingException;

}
