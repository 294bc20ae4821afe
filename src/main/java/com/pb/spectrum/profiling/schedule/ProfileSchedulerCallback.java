/*
 * The scheduler callback that runs the profile named in a fired task and then records the run time
 * on the stored schedule. It holds a map from each task's reference id to the scheduler-assigned
 * id, which ProfileScheduleManagerImpl fills when it registers a schedule and clears when it
 * unregisters one. The map lets a callback find the stored record, which is keyed by the scheduler
 * id.
 */
package com.pb.spectrum.profiling.schedule;

import com.pb.spectrum.api.scheduling.ScheduleCallback;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeManager;
import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleTask;
import com.pb.spectrum.profiling.schedule.persistence.ProfileSchedulePersistenceManager;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfileSchedulerCallback implements ScheduleCallback {

    private ProfilerRuntimeManager profilerRuntimeManager;
    private ProfileSchedulePersistenceManager profileSchedulePersistenceManager;

    private Log log = LogFactory.getLog(this.getClass());
    /**
     * The map is a concurrent map, so callbacks can read it while registrations add or remove
     * entries.
     */
    private Map<String, String> scheduleIdMappedWithReferenceId = new ConcurrentHashMap<>();

    public void setProfilerRuntimeManager(
            ProfilerRuntimeManager profilerRuntimeManager) {
        this.profilerRuntimeManager = profilerRuntimeManager;
    }

    public void setProfileSchedulePersistenceManager(ProfileSchedulePersistenceManager profileSchedulePersistenceManager) {
        this.profileSchedulePersistenceManager = profileSchedulePersistenceManager;
    }

    @Override
    public void callback(Serializable data) {
        // The payload is cast to ProfileScheduleTask, so any other payload type fails with a
        // ClassCastException.
        ProfileScheduleTask profileScheduleTask = (ProfileScheduleTask) data;
        String profileId = profileScheduleTask.getProfileId();
        String profileName = profileScheduleTask.getProfileName();

        try {
            log.info("Invoked scheduled profile run for : " + profileName + "("
                    + profileId + ")");
            // A ProfilerRuntimeException is logged and not rethrown, so a failed run doesn't break
            // the scheduler's callback. Other exceptions still propagate.
            profilerRuntimeManager.runProfile(profileId);

        } catch (ProfilerRuntimeException e) {
            log.error("Error in running scheduled profile for : " + profileName
                    + "(" + profileId + ")", e);
        } finally {
            // This runs in finally, so lastRun is recorded whether or not the run succeeded. It is
            // skipped when the reference id has no entry, for example after the schedule was
            // unregistered.
            String scheduleId = scheduleIdMappedWithReferenceId.get(profileScheduleTask.getProfileScheduleId());
            if (null != scheduleId) {
                // lastRun is stored as epoch milliseconds, and createProfileScheduleTask turns it
                // back into a Date.
                profileSchedulePersistenceManager.update(scheduleId, "lastRun", new Date().getTime());
            }
        }

    }

    public void putReferenceEntry(String referenceId, String profileScheduleId) {
        scheduleIdMappedWithReferenceId.put(referenceId, profileScheduleId);
    }

    /**
     * Values are not indexed, so every entry is scanned and each one pointing to this scheduler id
     * is removed. A null argument throws a NullPointerException at equals if the map has any
     * entries.
     */
    public void removeReferenceEntry(String scheduleId) {
        Iterator<Map.Entry<String, String>> iterator = scheduleIdMappedWithReferenceId.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> referenceIdToScheduleId = iterator.next();
            if (scheduleId.equals(referenceIdToScheduleId.getValue())) {
                iterator.remove();
            }
        }
    }

}
