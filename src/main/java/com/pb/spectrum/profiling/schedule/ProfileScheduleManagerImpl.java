/*
 * Keeps profile schedules in a persistence store, with each schedule held as JSON, and registers
 * the enabled ones with the product scheduler. When a schedule fires, the scheduler calls back the
 * bean named by SCHEDULER_CALLBACK_BEAN and passes the task as the payload. Before registration, a
 * random reference id is put on the task. The callback's map from that reference id to the
 * scheduler's id is filled on registration and cleared on unregistration. addSchedule stores and
 * registers a schedule, updateSchedule writes changed fields one at a time and re-registers when
 * needed, deleteSchedule removes both the record and the registration, and initialize re-registers
 * every stored schedule. All collaborators must be set through the setters before initialize or
 * any other call.
 */
package com.pb.spectrum.profiling.schedule;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.cdq.util.XMLUtil;
import com.g1.cdq.util.xml.MarshallerException;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleEntity;
import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleTask;
import com.pb.spectrum.profiling.schedule.entities.Schedule;
import com.pb.spectrum.profiling.schedule.persistence.ProfileSchedulePersistenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ProfileScheduleManagerImpl implements ProfileScheduleManager {

    /**
     * The scheduler looks up this bean by name to deliver callbacks, so it must match the name the
     * callback bean is registered under.
     */
    private static final String SCHEDULER_CALLBACK_BEAN = "PROF.ProfileSchedulerCallback";

    private ProductScheduleManager productScheduleManager;
    private ProfileSchedulePersistenceManager profileSchedulePersistenceManager;
    private Log log = LogFactory.getLog(getClass());
    /**
     * One mapper both writes and reads the stored schedule JSON, so Schedule round-trips with the
     * same Jackson settings.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    private ProductSecurityManager productSecurityManager;
    private ProfileSchedulerCallback profileSchedulerCallback;
    private ProfilerConfigurationManager profilerConfigurationManager;

    /**
     * Rebuilds scheduler registrations from the store. Checked exceptions can't escape a forEach
     * lambda, so the first failure becomes a RuntimeException that stops the loop, and the
     * remaining entities are not processed.
     */
    public void initialize() {
        List<ProfileScheduleEntity> profileScheduleEntities = profileSchedulePersistenceManager.fetchAllSchedules();
        profileScheduleEntities.forEach(profileScheduleEntity -> {
            try {
                refreshSchedule(createProfileScheduleTask(profileScheduleEntity));
            } catch (IOException | ProfilingException | ScheduleException e) {
                throw new RuntimeException("Error occured in adding a schedule.", e
                        .getCause());
            }
        });
    }

    public void setProfileSchedulerCallback(ProfileSchedulerCallback profileSchedulerCallback) {
        this.profileSchedulerCallback = profileSchedulerCallback;
    }

    public void setProfilerConfigurationManager(ProfilerConfigurationManager profilerConfigurationManager) {
        this.profilerConfigurationManager = profilerConfigurationManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProfileSchedulePersistenceManager(ProfileSchedulePersistenceManager profileSchedulePersistenceManager) {
        this.profileSchedulePersistenceManager = profileSchedulePersistenceManager;
    }

    public void setProductScheduleManager(ProductScheduleManager productScheduleManager) {
        this.productScheduleManager = productScheduleManager;
    }

    private void refreshSchedule(ProfileScheduleTask profileScheduleTask)
            throws ScheduleException, ProfilingException {
        // The id is captured before registerSchedule runs, because registerSchedule overwrites the
        // task's profileScheduleId with a new reference id.
        String existingProfileScheduleId = profileScheduleTask.getProfileScheduleId();
        // Any old registration is removed first, so a schedule that is no longer runnable ends up
        // unregistered instead of firing under its old condition.
        unregisterSchedule(existingProfileScheduleId);

        try {
            ScheduleCondition scheduleCondition = createScheduleCondition(profileScheduleTask.getSchedule());
            if (isRunnable(profileScheduleTask, scheduleCondition)) {
                String profileScheduleId = registerSchedule(profileScheduleTask, scheduleCondition);
                // The record is still found under the pre-registration id. Its profileScheduleId
                // field is then set to the id the scheduler just returned. When the task is not
                // runnable, the record keeps its old id.
                profileSchedulePersistenceManager.update(existingProfileScheduleId,
                        "profileScheduleId", profileScheduleId);
            }
        } catch (IOException | JAXBException | SAXException | ParserConfigurationException | MarshallerException e) {
            log.error("Error in adding refreshing schedule for profileName : "
                    + profileScheduleTask.getProfileName(), e.getCause());
            // Only the message is kept. The cause is logged above but not chained into the
            // ProfilerRuntimeException.
            throw new ProfilerRuntimeException(e.getMessage());
        }

    }

    /**
     * Decides whether a schedule should be registered at all. Tasks built by
     * createProfileScheduleTask always have a non-null lastRun, so for stored schedules the result
     * depends on the start date and the repeat count.
     */
    private boolean isRunnable(ProfileScheduleTask task, ScheduleCondition scheduleCondition) throws ScheduleException {
        if (scheduleCondition == null || !task.isEnabled()) {
            return false;
        } else if (
                scheduleCondition.getStartDate() != null && task.getLastRun() != null && scheduleCondition.getStartDate().after(task.getLastRun())) {
            // The start date lies after the last run, so the schedule has not run since its start.
            // For example, a start at 200 and a last run at 100 give true.
            return true;
        } else if (scheduleCondition.getRepeatCount() == -1 || task.getLastRun() == null) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String addSchedule(ProfileScheduleTask profileScheduleTask) throws ProfilingException {
        // The null check comes first so nothing is looked up, registered or stored for a task
        // without a schedule.
        if (null == profileScheduleTask.getSchedule()) {
            throw new ProfilerRuntimeException("Schedule cannot be null.");
        }

        // Schedule names must be unique among stored schedules. updateSchedule applies the same
        // check when a name changes.
        ProfileScheduleEntity existingProfileScheduleEntity = profileSchedulePersistenceManager.getScheduleForName(profileScheduleTask.getScheduleName());
        if (null != existingProfileScheduleEntity) {
            throw new ProfilerRuntimeException("A schedule already exists with name "
                    + profileScheduleTask.getScheduleName());
        }

        try {
            // Any profile name sent by the client is replaced with the name from the stored
            // profile configuration.
            ProfileConfiguration profileConfiguration = profilerConfigurationManager.getProfileConfiguration(profileScheduleTask.getProfileId());
            profileScheduleTask.setProfileName(profileConfiguration.getName());
            ScheduleCondition scheduleCondition = createScheduleCondition(profileScheduleTask.getSchedule());

            // Registration happens before the record is saved, because the id it returns becomes
            // the record's key.
            String profileScheduleId = registerSchedule(profileScheduleTask, scheduleCondition);
            ProfileScheduleEntity profileScheduleEntity = createProfileScheduleEntity(profileScheduleTask);
            // The stored id is the scheduler's id when the task is enabled, and the random
            // reference id when it is disabled.
            profileScheduleEntity.setProfileScheduleId(profileScheduleId);

            // The current logged-in user replaces whatever createdBy value the task carried.
            profileScheduleEntity.setCreatedBy(productSecurityManager.getCurrentLoggedInUsername());
            profileSchedulePersistenceManager.addSchedule(profileScheduleEntity);
            return profileScheduleId;

        } catch (IOException | JAXBException | SAXException | ParserConfigurationException | MarshallerException e) {
            log.error("Error in adding schedule for profileName : "
                    + profileScheduleTask.getProfileName(), e.getCause());
            throw new ProfilerRuntimeException(e.getMessage());
        }

    }

    /**
     * Returns the id under which the schedule should be stored. As a side effect, an enabled
     * task's profileScheduleId is replaced with the new reference id.
     */
    private String registerSchedule(ProfileScheduleTask profileScheduleTask,
                                    ScheduleCondition scheduleCondition) throws ProfilingException {

        try {
            // A fresh UUID is made on every call, so a disabled schedule still gets a unique
            // stored id even though the scheduler never sees it.
            String referenceId = UUID.randomUUID().toString();
            if (!profileScheduleTask.isEnabled()) {
                return referenceId;
            }

            // The reference id travels inside the task payload, so when the callback fires it can
            // find the scheduler's id through the reference map.
            profileScheduleTask.setProfileScheduleId(referenceId);
            String profileScheduleId = productScheduleManager.scheduleCallback(SCHEDULER_CALLBACK_BEAN,
                    scheduleCondition, profileScheduleTask);
            // This map entry lets ProfileSchedulerCallback turn the payload's reference id into
            // the scheduler id that keys the stored record.
            profileSchedulerCallback.putReferenceEntry(referenceId, profileScheduleId);
            return profileScheduleId;
        } catch (ScheduleException e) {
            log.error("Error in adding schedule for profileName : "
                    + profileScheduleTask.getProfileName(), e.getCause());
            throw new ProfilingException(e.getMessage());
        }

    }

    /**
     * Deletes the scheduler registration, then drops every reference entry that points to this
     * scheduler id, so the callback stops finding it.
     */
    private void unregisterSchedule(String profileScheduleId) throws ScheduleException {
        productScheduleManager.deleteScheduledCallback(profileScheduleId);
        profileSchedulerCallback.removeReferenceEntry(profileScheduleId);
    }

    @Override
    public List<ProfileScheduleTask> fetchAllSchedules() {
        // Each stored entity becomes a task with its schedule parsed and its next fire time asked
        // from the scheduler.
        List<ProfileScheduleEntity> profileScheduleEntities = profileSchedulePersistenceManager.fetchAllSchedules();

        List<ProfileScheduleTask> profileScheduleTasks = new ArrayList<>();
        profileScheduleEntities.forEach(profileScheduleEntity -> {
            try {
                profileScheduleTasks.add(createProfileScheduleTask(profileScheduleEntity));
            } catch (IOException | ScheduleException e) {
                log.error("Error in converting ProfileScheduleEntity to ProfileScheduleTask.", e
                        .getCause());
                // The lambda cannot throw a checked exception, so a failed conversion aborts the
                // whole listing with an unchecked one.
                throw new RuntimeException(e.getCause());
            }
        });

        return profileScheduleTasks;
    }

    @Override
    public void deleteSchedule(String profileScheduleId) throws ProfilingException {
        try {
            // The record is removed before the registration. If unregistering fails, the record is
            // already gone and a ProfilingException is thrown.
            profileSchedulePersistenceManager.deleteSchedule(profileScheduleId);
            unregisterSchedule(profileScheduleId);

        } catch (ScheduleException e) {
            log.error("Error in deleting schedule for profileScheduleId : "
                    + profileScheduleId, e.getCause());
            throw new ProfilingException(e.getMessage());
        }

    }

    @Override
    public void updateSchedule(ProfileScheduleTask profileScheduleTask) throws ProfilingException {

        // The incoming task must carry the id the record is stored under, because the existing
        // record is loaded by it and every field update below uses it.
        ProfileScheduleEntity existingProfileScheduleEntity = profileSchedulePersistenceManager.getSchedule(profileScheduleTask.getProfileScheduleId());

        try {
            ProfileConfiguration profileConfiguration = profilerConfigurationManager.getProfileConfiguration(profileScheduleTask.getProfileId());
            profileScheduleTask.setProfileName(profileConfiguration.getName());
            // The entity built here is used only to compare values with the stored record. It is
            // never saved as a whole.
            ProfileScheduleEntity profileScheduleEntity = createProfileScheduleEntity(profileScheduleTask);

            // Set when a change affects when or what the schedule runs, so it is re-registered
            // once at the end however many fields changed.
            boolean refreshSchedule = false;

            // This counts as a change when the name goes from null to a value or from one value to
            // another. A value becoming null also counts, because equals(null) is false.
            if ((null == existingProfileScheduleEntity.getScheduleName() && null != profileScheduleEntity.getScheduleName())
                    || (null != existingProfileScheduleEntity.getScheduleName() && !existingProfileScheduleEntity.getScheduleName().equals(profileScheduleEntity.getScheduleName()))) {
                // The new name must be unique among stored schedules, as on add.
                if (null != profileSchedulePersistenceManager.getScheduleForName(profileScheduleEntity.getScheduleName())) {
                    throw new ProfilerRuntimeException("A schedule already exists with name "
                            + profileScheduleEntity.getScheduleName());
                }
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "scheduleName",
                        profileScheduleEntity.getScheduleName());
            }

            // The condition type is saved when it changes but does not by itself cause
            // re-registration.
            if ((null == existingProfileScheduleEntity.getConditionType() && null != profileScheduleEntity.getConditionType())
                    || (null != existingProfileScheduleEntity.getConditionType() && !existingProfileScheduleEntity.getConditionType().equals(profileScheduleEntity.getConditionType()))) {
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "conditionType", profileScheduleEntity.getConditionType());
            }

            // The schedules are compared as serialized JSON strings, so any Schedule field change
            // that alters the JSON triggers a refresh.
            if ((null == existingProfileScheduleEntity.getScheduleAsJSON() && null != profileScheduleEntity.getScheduleAsJSON())
                    || (null != existingProfileScheduleEntity.getScheduleAsJSON() && !existingProfileScheduleEntity.getScheduleAsJSON().equals(profileScheduleEntity.getScheduleAsJSON()))) {
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "scheduleAsJSON", profileScheduleEntity.getScheduleAsJSON());
                refreshSchedule = true;
            }

            // When a schedule is disabled, its registration is removed now using the stored
            // scheduler id. A later refresh would not re-register it, because isRunnable returns
            // false for a disabled task.
            if (existingProfileScheduleEntity.isEnabled() && !profileScheduleEntity.isEnabled()) {
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "enabled",
                        profileScheduleEntity.isEnabled());
                unregisterSchedule(existingProfileScheduleEntity.getProfileScheduleId());
            } else if (!existingProfileScheduleEntity.isEnabled() && profileScheduleEntity.isEnabled()) {
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "enabled",
                        profileScheduleEntity.isEnabled());
                refreshSchedule = true;
            }

            // The profile name was reset from the configuration above, so renaming the profile
            // configuration is picked up here and re-registers the schedule with the new name in
            // its payload.
            if (
                    null == existingProfileScheduleEntity.getProfileName() && null != profileScheduleEntity.getProfileName() ||
                            (null != existingProfileScheduleEntity.getProfileName() && !existingProfileScheduleEntity.getProfileName().equals(profileScheduleEntity.getProfileName()))) {
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "profileName", profileScheduleEntity.getProfileName());
                refreshSchedule = true;
            }
            // Objects.equals treats two null profile ids as equal and a single null as a change.
            if (!Objects.equals(existingProfileScheduleEntity.getProfileId(), profileScheduleEntity.getProfileId())) {
                profileSchedulePersistenceManager.update(profileScheduleTask.getProfileScheduleId(),
                        "profileId", profileScheduleEntity.getProfileId());
                refreshSchedule = true;
            }
            // The stored fields are all written before the refresh, which then replaces the
            // registration and stores the new scheduler id.
            if (refreshSchedule) {
                refreshSchedule(profileScheduleTask);
            }

        } catch (JsonProcessingException | ScheduleException e) {
            log.error("Error in updating schedule for profile: "
                    + profileScheduleTask.getProfileName(), e);
            throw new ProfilingException("Error in updating schedule for profile: "
                    + profileScheduleTask.getProfileName() + " : " + e.getMessage());
        }

    }

    /**
     * Converts a stored record into the task shape that clients and the scheduler use.
     */
    private ProfileScheduleTask createProfileScheduleTask(ProfileScheduleEntity profileScheduleEntity) throws
            IOException, ScheduleException {
        ProfileScheduleTask profileScheduleTask = new ProfileScheduleTask();
        profileScheduleTask.setProfileName(profileScheduleEntity.getProfileName());
        profileScheduleTask.setProfileId(profileScheduleEntity.getProfileId());
        profileScheduleTask.setScheduleName(profileScheduleEntity.getScheduleName());
        profileScheduleTask.setProfileScheduleId(profileScheduleEntity.getProfileScheduleId());
        // The stored long always becomes a Date, so tasks built here never have a null lastRun.
        profileScheduleTask.setLastRun(new Date(profileScheduleEntity.getLastRun()));
        profileScheduleTask.setConditionType(profileScheduleEntity.getConditionType());
        profileScheduleTask.setCreatedBy(profileScheduleEntity.getCreatedBy());
        // The stored JSON is parsed back into a Schedule with the same mapper that wrote it.
        profileScheduleTask.setSchedule(objectMapper.readValue(profileScheduleEntity.getScheduleAsJSON(), Schedule.class));
        try {
            // The scheduler is asked for the next fire time by the stored id. When it throws, the
            // error is logged at info and nextRun stays unset, so the listing goes on.
            Date nextDate = productScheduleManager.getNextFireTime(profileScheduleEntity
                    .getProfileScheduleId());
            profileScheduleTask.setNextRun(nextDate);
        } catch (ScheduleException se) {
            log.info("Next Run is not applicable for the schedule - " + profileScheduleTask.getScheduleName());
        }
        profileScheduleTask.setEnabled(profileScheduleEntity.isEnabled());
        return profileScheduleTask;
    }

    /**
     * Builds the entity shape from a task without setting profileScheduleId. Callers either set
     * that id or use the entity only for comparison.
     */
    private ProfileScheduleEntity createProfileScheduleEntity(ProfileScheduleTask profileScheduleTask) throws
            JsonProcessingException {
        ProfileScheduleEntity profileScheduleEntity = new ProfileScheduleEntity();
        profileScheduleEntity.setProfileName(profileScheduleTask.getProfileName());
        profileScheduleEntity.setProfileId(profileScheduleTask.getProfileId());
        profileScheduleEntity.setScheduleName(profileScheduleTask.getScheduleName());
        profileScheduleEntity.setCreatedBy(profileScheduleTask.getCreatedBy());
        profileScheduleEntity.setConditionType(profileScheduleTask.getConditionType());
        // A missing last run leaves the entity's default value in place instead of failing on
        // getTime.
        if (null != profileScheduleTask.getLastRun()) {
            profileScheduleEntity.setLastRun(profileScheduleTask.getLastRun().getTime());
        }



        // This JSON form is both what gets stored and what updateSchedule compares to detect a
        // schedule change.
        profileScheduleEntity.setScheduleAsJSON(objectMapper.writeValueAsString(profileScheduleTask.getSchedule()));
        profileScheduleEntity.setEnabled(profileScheduleTask.isEnabled());
        return profileScheduleEntity;
    }

    /**
     * Turns a Schedule into the scheduler's condition by going through XML.
     */
    private ScheduleCondition createScheduleCondition(Schedule schedule)
            throws JAXBException, IOException, SAXException, ParserConfigurationException,
            MarshallerException {
        // A null schedule gives a null condition, and isRunnable treats a null condition as not
        // runnable.
        String scheduleXml = schedule != null ? Schedule.serialize(schedule) : null;
        if (null != scheduleXml) {
            // The whole XML string, element names and values alike, is lowercased before it is
            // parsed into a DOM and unmarshalled.
            Document scheduleDocument = XMLUtil.createDocument(scheduleXml.toLowerCase());
            return new ScheduleUnmarshaller().unmarshall(scheduleDocument);
        }
        return null;
    }
}
