/*
 * A serializable bean for a profile schedule, holding the same data as ProfileScheduleEntity in a
 * different form. The Schedule is held as an object rather than JSON text, run times are Date
 * values rather than epoch milliseconds, and it also carries a nextRun that the entity does not
 * store. Implementing Serializable lets an instance travel as an opaque payload and be rebuilt
 * later. Every field is private and is reached only through its getter and setter.
 */
package com.pb.spectrum.profiling.schedule.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A profile schedule as the REST calls exchange it, and the payload the scheduler hands back to
 * the callback when it fires.
 */
public class ProfileScheduleTask implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible class changes.
     * Changing the value makes previously serialized tasks fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String profileScheduleId;
    private String scheduleName;
    private String profileId;
    private String profileName;
    private String conditionType;
    /**
     * Serialization of this task also serializes the Schedule, which itself implements
     * Serializable.
     */
    private Schedule schedule;
    private boolean enabled;
    /**
     * A Date object, so it can be null, unlike the entity's primitive long, which stores 0 when
     * the schedule never ran.
     */
    private Date lastRun;
    /**
     * There is no matching field in ProfileScheduleEntity, so this value does not survive a round
     * trip through the entity.
     */
    private Date nextRun;
    private String createdBy;

    public ProfileScheduleTask() {
    }

    public String getProfileScheduleId() {
        return profileScheduleId;
    }

    public void setProfileScheduleId(String profileScheduleId) {
        this.profileScheduleId = profileScheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getConditionType() {
        return conditionType;
    }

    public void setConditionType(String conditionType) {
        this.conditionType = conditionType;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastRun() {
        return lastRun;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getNextRun() {
        return nextRun;
    }

    public void setNextRun(Date nextRun) {
        this.nextRun = nextRun;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
}
