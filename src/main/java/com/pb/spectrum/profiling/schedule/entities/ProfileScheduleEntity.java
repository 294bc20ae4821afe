/*
 * A persistence node entity for one stored profile schedule. Each field maps to a named stored
 * property through @Property, and profileScheduleId is the @Id. The Schedule is kept whole as JSON
 * text in one property, and the last run is kept as epoch milliseconds. The no-arg constructor and
 * the plain accessors let the persistence layer create and fill instances.
 */
package com.pb.spectrum.profiling.schedule.entities;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

/**
 * A stored profile schedule. Its id is the id the scheduler returned for the registration.
 */
@NodeEntity
public class ProfileScheduleEntity {

    @Id
    @Property(name = "ProfileScheduleId")
    private String profileScheduleId;

    @Property(name = "ScheduleName")
    private String scheduleName;

    /**
     * Kept as free text. Nothing in this class checks its value.
     */
    @Property(name = "ConditionType")
    private String conditionType;

    /**
     * The Schedule as JSON text.
     */
    @Property(name = "Schedule")
    private String scheduleAsJSON;

    /**
     * Primitive boolean, so a new instance starts out false. A schedule stays disabled until
     * setEnabled(true) is called.
     */
    @Property(name = "Enabled")
    private boolean enabled;

    @Property(name = "ProfileName")
    private String profileName;

    /**
     * The profile is referenced by id, and its name is stored alongside it as a separate value.
     */
    @Property(name = "ProfileId")
    private String profileId;

    /**
     * Epoch milliseconds of the last scheduled run; 0 if it never ran.
     */
    @Property(name = "LastRun")
    private long lastRun;

    @Property(name = "CreatedBy")
    private String createdBy;

    /**
     * The persistence layer needs a no-arg constructor to create instances before filling their
     * properties.
     */
    public ProfileScheduleEntity() {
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

    public String getConditionType() {
        return conditionType;
    }

    public void setConditionType(String conditionType) {
        this.conditionType = conditionType;
    }

    public String getScheduleAsJSON() {
        return scheduleAsJSON;
    }

    public void setScheduleAsJSON(String scheduleAsJSON) {
        this.scheduleAsJSON = scheduleAsJSON;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    /**
     * Epoch milliseconds as a long. ProfileScheduleTask carries the same moment as a Date, so
     * moving between the two takes a conversion such as getTime() or new Date(millis).
     */
    public long getLastRun() {
        return lastRun;
    }

    public void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
}
