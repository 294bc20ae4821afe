/*
 * Coordinates profile runs for callers: starting a run checks the license and execute permission,
 * creates and deploys a VDS from the profile configuration and hands both to the execution
 * manager, which returns the run id. Status and cancellation go to the execution manager, while
 * lookups, history and record totals come from the persistence manager. All collaborators arrive
 * through setters and must be set before use. Deleting history removes the run records first, then
 * each run's stores through the execution manager.
 */
package com.pb.spectrum.profiling.runtime;

import com.g1.dcg.license.LicenseException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.license.ProfilerLicenseManager;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.SecurityConstants;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.job.ProfileExecutionResponse;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;
import com.pb.spectrum.profiling.runtime.metadata.MetadataIntegrationManager;
import com.pb.spectrum.profiling.runtime.metadata.SourceMetadataConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ProfilerRuntimeManagerImpl implements ProfilerRuntimeManager
{
    private ProfilerConfigurationManager profilerConfigurationManager;
    private MetadataIntegrationManager metadataIntegrationManager;
    private ProfilerExecutionManager profilerExecutionManager;
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private ProductSecurityManager securityManager;
    private ProfilerLicenseManager profilerLicenseManager;

    public void setSecurityManager (ProductSecurityManager secMgr)
    {
        securityManager = secMgr;
    }

    public void setProfilerConfigurationManager(ProfilerConfigurationManager manager)
    {
        profilerConfigurationManager = manager;
    }

    public void setProfilerExecutionManager(ProfilerExecutionManager manager)
    {
        profilerExecutionManager = manager;
    }


    public void setMetadataIntegrationManager(MetadataIntegrationManager manager)
    {
        metadataIntegrationManager = manager;
    }

    public void setProfilerLicenseManager(ProfilerLicenseManager manager)
    {
        profilerLicenseManager = manager;
    }

    @Override
    public long runProfile(String profileConfigurationId) throws ProfilerRuntimeException
    {
        try
        {
            //throws license exception
            profilerLicenseManager.checkLicense();

            ProfileConfiguration profileConfiguration = profilerConfigurationManager.getProfileConfiguration(profileConfigurationId);
            // The permission check uses the profile's name with the profiling security prefix and
            // comes before the VDS is created, so a caller without execute rights deploys nothing.
            securityManager.checkPermission(profileConfiguration.getName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.EXECUTE);

            //Create VDS
            SourceMetadataConfiguration metadataConfiguration = metadataIntegrationManager.createAndDeployVDS(profileConfiguration);
            return profilerExecutionManager.configureAndRunProfile(metadataConfiguration, profileConfiguration);
        }
        catch (ProfilingException | LicenseException e)
        {
            // Both checked exception types are rethrown carrying only the message; the original
            // exception is not attached as the cause.
            throw new ProfilerRuntimeException(e.getMessage());
        }
    }

    @Override
    public void cancelProfileRun(long profileRunId) throws ProfilerRuntimeException
    {
        // The cancellation comment records which logged-in user asked for it.
        String comment = "Profile run cancelled by " + securityManager.getCurrentLoggedInUsername();
        profilerExecutionManager.cancelProfileRun(profileRunId, comment);
    }

    @Override
    public String getProfileNameForRun(long profileRunId)
    {
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        // Null when no run exists with this id.
        if (null != profileRuntimeEntity)
        {
            return profileRuntimeEntity.getProfileName();
        }
        else
        {
            return null;
        }
    }

    @Override
    public ProfileExecutionResponse getProfileStatus(long profileRunId, String profileName) throws ProfilerRuntimeException
    {
        // profileName is not used; the status is looked up by run id alone.
        return profilerExecutionManager.getProfileStatus(profileRunId);
    }

    @Override
    public ProfileRuntimeEntity getLatestProfileRuntimeEntity(String profileId) throws ProfilerRuntimeException
    {
        return profilerRuntimePersistenceManager.getLatestProfileEntity(profileId);
    }

    @Override
    public ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) throws ProfilerRuntimeException
    {
        return profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
    }

    @Override
    public boolean isInModifiableState(String profileId)
    {
        List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager.getProfileEntities(profileId);
        for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities)
        {
          // valueOf needs each stored status to be a constant name such as IN_PROGRESS; a display
          // string like In Progress throws IllegalArgumentException. Any in-progress, submitted or
          // queued run makes the profile unmodifiable, and a profile with no runs is modifiable.
          if ( (ProfileRunStatus.IN_PROGRESS == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus())) ||
              (ProfileRunStatus.SUBMITTED == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus())) ||
              (ProfileRunStatus.QUEUED == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus())))
              return false;
        }
        return true;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager manager)
    {
        profilerRuntimePersistenceManager = manager;
    }

    @Override
    public List<ProfileInfo> fetchHistory(List<String> profileIds) throws ProfilingException
    {
        List<ProfileInfo> profileHistories = new ArrayList<>();
        // A null or empty id list returns the history of every profile, because the persistence
        // manager then selects all runs.
        List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager.getProfileEntities(profileIds);
        profileRuntimeEntities.forEach(profileRuntimeEntity -> {
            try
            {
                ProfileInfo profileInfo = profilerConfigurationManager.getProfileInfo(profileRuntimeEntity.getProfileId(), profileRuntimeEntity.getProfileRunId());
                profileHistories.add(profileInfo);
            }
            catch (ProfilingException e)
            {
                // A checked exception cannot leave the lambda, so it is wrapped unchecked with
                // only its message; the first failure stops the loop and escapes fetchHistory as a
                // RuntimeException, not a ProfilingException.
                throw new RuntimeException(e.getMessage());
            }
        });

        return profileHistories;
    }

    @Override
    public void deleteHistory(List<Long> profileRunIds)
    {
        if (profileRunIds != null && profileRunIds.size() > 0)
        {
            // Run records are deleted in one call before each run's stores are removed one id at a
            // time; a null or empty list does nothing.
            this.profilerRuntimePersistenceManager.deleteProfileRuns(profileRunIds);
            for (Long profileRunId : profileRunIds)
            {
                this.profilerExecutionManager.deleteProfileRunStores(profileRunId);
            }
        }
    }

    @Override
    public long getTotalRecordsProcessed(long profileRunId)
    {
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities =
                profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
        // Sums recordsProcessed over every per-table row of the run, giving 0 when the run has
        // none.
        return profileRuntimeToTableEntities.stream().mapToLong(ProfileRuntimeToTableEntity::getRecordsProcessed).sum();
    }
}
