/*
 * Manages profile configurations by storing each one as a JSON string inside a ProfileEntity
 * through the persistence manager, and by turning stored entities back into typed configurations
 * when they are read. Profile reads, lists, updates and deletes check or filter by the
 * configuration's name against the security manager's profile entity type. Create, and update when
 * it renames, register a controlled entity under the new name. Profile infos join a stored
 * configuration with either its latest run or a chosen run from the runtime manager. The setters
 * must be called and initialize must run before any other method, because initialize builds the
 * object mapper that every conversion uses.
 */
package com.pb.spectrum.profiling.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.RuleInfo;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentManager;
import com.pb.spectrum.profiling.config.entities.ConnectionProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.FileProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ModelProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.config.persistence.ProfilerConfigurationPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeManager;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation of {@link ProfilerConfigurationManager}
 * It supports creation and deletion profile configurations.
 */
public class ProfilerConfigurationManagerImpl implements ProfilerConfigurationManager {
	/**
	 * Stores and loads ProfileEntity rows. Each row holds the configuration type and the
	 * configuration serialized as JSON in its profile details.
	 */
	private ProfilerConfigurationPersistenceManager profilerPersistenceManager;
	private RulesDeploymentManager rulesDeploymentManager;
	/**
	 * Supplies run data for profile infos. It also decides, through isInModifiableState, whether
	 * deleteProfile may remove a profile.
	 */
	private ProfilerRuntimeManager profilerRuntimeManager;
	/**
	 * Must be set before initialize, which registers the profile entity type with it. Permissions
	 * are checked against configuration names, so these names act as the keys of the controlled
	 * entities.
	 */
	private ProductSecurityManager securityManager;
	/**
	 * Stays null until initialize runs. createProfileEntity and createProfileConfiguration both
	 * depend on it.
	 */
	private ObjectMapper objectMapper;
	private Log log = LogFactory.getLog(getClass());

	public void setSecurityManager(ProductSecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * Initialize method to register entity type with security manager and to set object mappers.
	 */
	public void initialize() throws ProfilingException {
		// register controlled entity type with security manager
		securityManager.registerControlledEntityType(SecurityConstants.SECURITY_PREFIX, new ProductSecurityPermission[]{ProductSecurityPermission.READ, ProductSecurityPermission.CREATE, ProductSecurityPermission.WRITE, ProductSecurityPermission.DELETE, ProductSecurityPermission.EXECUTE});
		// Turns off getter, setter and creator detection and turns on fields of any visibility.
		// The JSON therefore mirrors the configuration's fields, including private ones, and
		// reading it back fills those same fields.
		objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE).setVisibility
				(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		objectMapper.registerModule(new ProfilerCommonUtil.IdentifiableDeserializableModule());
	}

	/**
	 * Sets profiler runtime manager.
	 *
	 * @param profilerRuntimeManager
	 */
	public void setProfilerRuntimeManager(ProfilerRuntimeManager profilerRuntimeManager) {
		this.profilerRuntimeManager = profilerRuntimeManager;
	}

	/**
	 * Sets profiler persistence manager.
	 * @param profilerPersistenceManager
	 */
	public void setProfilerPersistenceManager(ProfilerConfigurationPersistenceManager profilerPersistenceManager) {
		this.profilerPersistenceManager = profilerPersistenceManager;
	}

	/**
	 * Sets rules deployment manager.
	 * @param rulesDeploymentManager
	 */
	public void setRulesDeploymentManager(RulesDeploymentManager rulesDeploymentManager) {
		this.rulesDeploymentManager = rulesDeploymentManager;
	}

	/**
	 * Checks if profile exists with the given name.
	 *
	 * @param profileName
	 * @throws ProfilingException
	 */
	private void checkIfProfileWithNameExists(String profileName) throws ProfilingException {
		// Loads and deserializes every stored profile to compare names, so the cost of this check
		// grows with the number of profiles. Names are compared exactly and case-sensitively with
		// equals.
		List<ProfileEntity> profileEntities = this.profilerPersistenceManager.fetchAllProfiles();
		for(ProfileEntity profileEntity : profileEntities){
			try {
				ProfileConfiguration profileConfiguration  = createProfileConfiguration(profileEntity);
				if(profileName.equals(profileConfiguration.getName())){
					throw new ProfilerRuntimeException("A profile configuration already exists with name " +
							profileConfiguration.getName());
				}
			} catch (IOException e) {
				log.error("Error in checking if profile already exists: " + profileName, e);
				throw new ProfilingException(e.getCause());
			}
		}
	}
	@Override public String createProfile(final ProfileConfiguration profileConfiguration) throws ProfilingException {
		try {
			// The name check runs before anything is persisted, so a duplicate name leaves no new
			// row and no controlled entity behind.
			checkIfProfileWithNameExists(profileConfiguration.getName());
			// createProfileEntity sets no profile id. The id returned below comes from the entity
			// that the persistence manager hands back.
			ProfileEntity profileEntity = profilerPersistenceManager.createProfile(createProfileEntity
							(profileConfiguration));
			// The controlled entity is created only after the row is stored. It is keyed by the
			// configuration name, the same key later READ, WRITE and DELETE checks use.
			securityManager.createControlledEntity(SecurityConstants.SECURITY_PREFIX, profileConfiguration.getName());
			return profileEntity.getProfileId();
		} catch (JsonProcessingException e) {
			log.error("Error in creating profile configuration: " + profileConfiguration.getName(), e);
			throw new ProfilingException(e);
		}
	}

	@Override public ProfileConfiguration getProfileConfiguration(final String profileId) throws ProfilingException {
		ProfileEntity profileEntity = profilerPersistenceManager.getProfile(profileId);
		try {
			ProfileConfiguration profileConfiguration = createProfileConfiguration(profileEntity);
			// The READ check needs the name, and the name is known only after deserializing. So
			// the entity is loaded and parsed before permission is decided.
			securityManager.checkPermission(profileConfiguration.getName(), SecurityConstants.SECURITY_PREFIX,
					ProductSecurityPermission.READ);
			return profileConfiguration;
		} catch (IOException e) {
			log.error("Error in fetching profile configuration for profileId: " + profileId, e);
			throw new ProfilingException(e.getCause());
		}
	}

	@Override public List<ProfileConfiguration> listProfiles() throws ProfilingException {
		List<ProfileEntity> profileEntities = profilerPersistenceManager.fetchAllProfiles();
		List<ProfileConfiguration> profileConfigurations = new ArrayList<>();
		// forEach cannot throw a checked IOException, so a parse failure is wrapped in a
		// RuntimeException. One unreadable profile ends the whole listing.
		profileEntities.forEach(profileEntity -> {
			try {
				profileConfigurations.add(createProfileConfiguration(profileEntity));
			} catch (IOException e) {
				log.error("Error in fetching profile configuration list.", e);
				throw new RuntimeException(e.getCause());
			}
		});
		// Each configuration is identified to the security manager by its name, which is the key
		// its controlled entity was created under. The list returned is the one passed in here.
		securityManager.filterCollection(profileConfigurations, SecurityConstants
				.SECURITY_PREFIX, ProductSecurityPermission.READ, obj -> ((ProfileConfiguration) obj).getName());
		return profileConfigurations;
	}

	@Override public void deleteProfile(final String profileId) throws ProfilingException {
		// getProfileInfo already demands READ permission, so deleting also requires READ in
		// addition to the DELETE check that follows.
		ProfileInfo profileInfo = getProfileInfo(profileId);
		ProfileConfiguration profileConfiguration = profileInfo.getProfileConfiguration();
		securityManager.checkPermission(profileConfiguration.getName(), SecurityConstants.SECURITY_PREFIX,
				ProductSecurityPermission.DELETE);

		// The row is removed only when the runtime manager reports the profile as modifiable.
		// Otherwise the method returns without deleting and without an exception.
		if (this.profilerRuntimeManager.isInModifiableState(profileId)) {
			profilerPersistenceManager.deleteProfile(profileId);
		}

	}

	@Override public ProfileInfo getProfileInfo(final String profileId) throws ProfilingException {
		// The latest run may be absent. createProfileInfo then builds the info from the stored
		// configuration alone.
		ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimeManager.getLatestProfileRuntimeEntity
				(profileId);
		ProfileEntity profileEntity = profilerPersistenceManager.getProfile(profileId);
		ProfileInfo profileInfo = createProfileInfo(profileRuntimeEntity, profileEntity);
		securityManager.checkPermission(profileInfo.getProfileConfiguration().getName(), SecurityConstants
				.SECURITY_PREFIX, ProductSecurityPermission.READ);
		return profileInfo;
	}

	@Override public ProfileInfo getProfileInfo(final String profileId, final long profileRunId) throws ProfilingException {
		// The run is looked up by its run id alone. profileId is used only to load the
		// configuration entity.
		ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimeManager.getProfileRuntimeEntity(profileRunId);
		ProfileEntity profileEntity = profilerPersistenceManager.getProfile(profileId);
		ProfileInfo profileInfo = createProfileInfo(profileRuntimeEntity, profileEntity);
		securityManager.checkPermission(profileInfo.getProfileConfiguration().getName(), SecurityConstants
				.SECURITY_PREFIX, ProductSecurityPermission.READ);
		return profileInfo;
	}

	@Override public List<ProfileInfo> listProfileInfos() {
		List<ProfileEntity> profileEntities = profilerPersistenceManager.fetchAllProfiles();
		List<ProfileInfo> profileInfos = new ArrayList<>();
		// The per-profile runtime lookup throws a checked ProfilingException, so, as in
		// listProfiles, it is wrapped in a RuntimeException to leave the lambda.
		profileEntities.forEach(profileEntity -> {
			try {
				ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimeManager.getLatestProfileRuntimeEntity(profileEntity.getProfileId());
				profileInfos.add(createProfileInfo(profileRuntimeEntity, profileEntity));
			} catch (ProfilingException e) {
				log.error("Error in getting latest profile runtime configuration.", e);
				throw new RuntimeException(e.getCause());
			}
		});
		securityManager.filterCollection(profileInfos, SecurityConstants.SECURITY_PREFIX,
				ProductSecurityPermission.READ, obj -> ((ProfileInfo) obj).getProfileConfiguration().getName());
		return profileInfos;
	}

	@Override public Collection<String> listRules() {
		return rulesDeploymentManager.getProfilingRuleNames();
	}

	@Override public List<RuleInfo> listRulesInfo() {
		return rulesDeploymentManager.getProfilingRulesInfo();
	}

	@Override public void updateProfile(final ProfileConfiguration profileConfiguration)
			throws ProfilingException {
		// The WRITE check on the incoming name comes first. Further down, the stored name is
		// checked too, so a rename needs WRITE on both the old name and the new one.
		securityManager.checkPermission(profileConfiguration.getName(), SecurityConstants
				.SECURITY_PREFIX, ProductSecurityPermission.WRITE);
		String profileId = profileConfiguration.getProfileId();
		ProfileEntity existingProfileEntity = this.profilerPersistenceManager.getProfile(profileId);
		try {
			boolean renamed = false;
			// An entity with no stored details has no previous name to compare. renamed stays
			// false, so no uniqueness check runs and no controlled entity is created.
			if (null != existingProfileEntity.getProfileDetails()) {
				String existingName = createProfileConfiguration(existingProfileEntity).getName();
				securityManager.checkPermission(existingName,
						SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.WRITE);
				// StringUtils.equals treats two nulls as equal and one null as different. For
				// example, renaming "Sales" to "Sales2" gives renamed = true.
				renamed = !StringUtils.equals(existingName, profileConfiguration.getName());
			}
			// A new name must be unique, as on creation, and gets its own controlled entity.
			if (renamed) {
				checkIfProfileWithNameExists(profileConfiguration.getName());
			}
			ProfileEntity profileEntity = createProfileEntity(profileConfiguration);
			// The details column is written only when the JSON actually changed. For example,
			// stored null with new details writes them, stored JSON equal to the new JSON skips
			// the write, and different JSON writes.
			if ((null == existingProfileEntity.getProfileDetails() && null != profileEntity.getProfileDetails())
					|| (null != existingProfileEntity.getProfileDetails() && !existingProfileEntity
					.getProfileDetails().equals(profileEntity.getProfileDetails()))) {
				profilerPersistenceManager.update(profileConfiguration.getProfileId(),
						"profileDetails", profileEntity.getProfileDetails());
			}
			ProfileConfiguration.Type newConfigurationType = null;
			// The stored type is derived from the concrete class: a ModelProfileConfiguration
			// gives Model, and a FileProfileConfiguration gives File.
			if (profileConfiguration instanceof ConnectionProfileConfiguration) {
				newConfigurationType = ProfileConfiguration.Type.Connection;
			} else if (profileConfiguration instanceof ModelProfileConfiguration) {
				newConfigurationType = ProfileConfiguration.Type.Model;
			} else if (profileConfiguration instanceof FileProfileConfiguration) {
				newConfigurationType = ProfileConfiguration.Type.File;
			}

			// The type column is written as the enum's name and only when the type differs from
			// the stored one. For example, changing a File configuration to a Connection one
			// writes "Connection".
			if (newConfigurationType != existingProfileEntity.getType()) {
				profilerPersistenceManager
						.update(profileConfiguration.getProfileId(), "type",
								newConfigurationType.name());
			}
			// The new controlled entity is created last, after the details and the type have been
			// persisted.
			if (renamed) {
				securityManager.createControlledEntity(SecurityConstants.SECURITY_PREFIX, profileConfiguration.getName());
			}
		} catch (IOException e) {
			throw new ProfilingException("Error in creating profile entity from configuration", e);
		}

	}

	// Helper methods

	/**
	 * Creates a profile entity using the profile configuration.
	 * @param profileConfiguration
	 * @return
	 * @throws JsonProcessingException
	 */
	private ProfileEntity createProfileEntity(final ProfileConfiguration profileConfiguration) throws
			JsonProcessingException {
		ProfileEntity profileEntity = new ProfileEntity();
		// The type is stored in its own column beside the JSON. createProfileConfiguration uses it
		// to pick the class to deserialize into.
		profileEntity.setType(ProfilerCommonUtil.getTypeFromConfiguration(profileConfiguration));
		String profileDetails = objectMapper.writeValueAsString(profileConfiguration);
		profileEntity.setProfileDetails(profileDetails);
		return profileEntity;
	}

	/**
	 * Creates a profile configuration using the profile entity.
	 *
	 * @param profileEntity
	 * @return
	 * @throws IOException
	 */
	private ProfileConfiguration createProfileConfiguration(final ProfileEntity profileEntity) throws IOException {
		ProfileConfiguration profileConfiguration = null;
		if (null != profileEntity.getProfileDetails()) {
			// The stored type selects the concrete class. For example, type Connection reads the
			// JSON as a ConnectionProfileConfiguration.
			switch (profileEntity.getType()) {
				case Model:
					profileConfiguration = objectMapper.readValue(profileEntity.getProfileDetails(),
							ModelProfileConfiguration.class);
					break;
				case Connection:
					profileConfiguration = objectMapper.readValue(profileEntity.getProfileDetails(),
							ConnectionProfileConfiguration.class);
					break;
				case File:
					profileConfiguration = objectMapper.readValue(profileEntity.getProfileDetails(),
							FileProfileConfiguration.class);
					break;
				default:
					break;
			}
		}
		// The id and type from the entity overwrite whatever the JSON held, so the stored row's
		// columns take precedence over the serialized fields.
		profileConfiguration.setProfileId(profileEntity.getProfileId());
		profileConfiguration.setType(profileEntity.getType());
		return profileConfiguration;
	}

	/**
	 * Creates a profile info using profile runtime entity and profile entity
	 *
	 * @param profileRuntimeEntity
	 * @param profileEntity
	 * @return
	 * @throws ProfilingException
	 */
	private ProfileInfo createProfileInfo(final ProfileRuntimeEntity profileRuntimeEntity,
										  final ProfileEntity profileEntity) throws ProfilingException {
		try {
			ProfileInfo profileInfo;
			// With a run, the info is built from the runtime entity and receives the run's total
			// processed record count, looked up by its run id. Without a run, it carries only the
			// configuration parsed from the profile entity.
			if (null != profileRuntimeEntity) {
				profileInfo = new ProfileInfo(profileRuntimeEntity);
				long recordsProcessed = this.profilerRuntimeManager.getTotalRecordsProcessed(profileRuntimeEntity
						.getProfileRunId());
				profileInfo.setCntRecords(recordsProcessed);
			} else {
				profileInfo = new ProfileInfo();
				ProfileConfiguration profileConfiguration = createProfileConfiguration(profileEntity);
				profileInfo.setProfileConfiguration(profileConfiguration);
			}
			return profileInfo;
		} catch (IOException e) {
			log.error("Error in fetching profile info for profileId: " + profileEntity.getProfileId(), e);
			throw new ProfilingException(e.getCause());
		}
	}
}
