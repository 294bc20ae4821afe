package com.pb.spectrum.profiling.persistence;

import com.fasterxml.jackson.annotation.JsonView;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.jsonviews.Views;

/**
 * Entity for non-user configurable information, state information, and audit information on the current run of a profile.
 */
@NodeEntity
public class ProfileRuntimeEntity {

    /**
     * The run id is not marked autoGenerate, unlike the id of ProfileRuntimeToTableEntity, so a
     * run that was never given an id has id 0.
     */
    @Id
    @Property(name = "ProfileRunId")
    @JsonView(Views.TableView.class)
    private long profileRunId;

    /**
     * ProfileId names the profile, while ProfileRunId names one run of it. Several runs share one
     * ProfileId, which is why getProfileEntities(profileId) returns a list.
     */
    @Property(name = "ProfileId")
    @JsonView(Views.TableView.class)
    private String profileId;


    @Property(name = "ProfileName")
    @JsonView(Views.TableView.class)
    private String profileName;

    /**
     * It is stored as "SubmittedBy", not under the Java field name submittedByUserId.
     */
    @Property(name = "SubmittedBy")
    @JsonView(Views.TableView.class)
    private String submittedByUserId;

    /**
     * A long that stays 0 until set, so 0 means the run has not completed or the value was never
     * recorded.
     */
    @Property(name = "CompletedTime")
    @JsonView(Views.TableView.class)
    private long completedTime;

    @Property(name = "StartTime")
    @JsonView(Views.TableView.class)
    private long startTime;

    @Property(name = "Type")
    private ProfileConfiguration.Type type;


     /**
      * This is the configuration as JSON text, not a ProfileConfiguration object; readers have to
      * parse it.
      */
     @Property(name = "ProfileConfiguration")
     private String profileConfigurationAsJSON;

    /**
     * Status is free-form text. getProfilesByStatus filters on these strings, so writers and
     * readers must use the same spelling.
     */
    @Property(name = "Status")
    private String status;

    @Property(name = "Comments")
    private String comments;

    /**
     * Unlike the other properties, this name starts lower-case. The boolean defaults to false, so
     * a run counts as having no index until it is set.
     */
    @Property(name = "indexExist")
    private boolean indexExist;

    public boolean isIndexExist() {
        return indexExist;
    }

    public void setIndexExist(boolean indexExist) {
        this.indexExist = indexExist;
    }

    /**
     * Get profile run id.
     * @return profile run id.
     */
    public long getProfileRunId() {
        return profileRunId;
    }
    /**
     * Set profile run id.
     * @param profileRunId profile run id
     */
    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }

    public String getProfileConfigurationAsJSON() {
        return profileConfigurationAsJSON;
    }

    public void setProfileConfigurationAsJSON(String profileConfigurationAsJSON) {
        this.profileConfigurationAsJSON = profileConfigurationAsJSON;
    }



    /**
     * Get user id who submitted the profile.
     * @return user id who submitted the profile..
     */
    public String getSubmittedByUserId() {
        return submittedByUserId;
    }

    /**
     * Set user who submitted the profile.
     * @param submittedByUserId user who submitted the profile.
     */
    public void setSubmittedByUserId(String submittedByUserId) {
        this.submittedByUserId = submittedByUserId;
    }
    /**
     * Get the completed time for profile.
     * @return the completed time for profile.
     */
    public long getCompletedTime() {
        return completedTime;
    }

    /**
     * Set the completed time for profile
     * @param completedTime the completed time for profile.
     */
    public void setCompletedTime(long completedTime) {
        this.completedTime = completedTime;
    }

    /**
     * Get profile name.
     * @return profile name.
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * Set profile name.
     * @param profileName profile name.
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Get status of the profile run.
     * @return status of the profile run.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Set status of the profile
     * @param status status of the profile
     */
    public void setStatus(String status) {
        this.status = status;
    }
    /**
     * Get comments recommended by profiler while completing the each table run.
     * @return comments of the profile run.
     */
    public String getComments() {
        return comments;
    }

    /**
     * Set comments recommended by profiler of the profile run.
     * @param comments comments of the profile run.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Get start time for profile run.
     * @return start time for profile run.
     */
    public long getStartTime() {
        return startTime;
    }
    /**
     * Set start time for profile run.
     * @param startTime start time for profile run.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Gets the type for profile.
     * @return profile type.
     */
    public ProfileConfiguration.Type getType() {
        return type;
    }

    /**
     * Sets the type for profile.
     * @param type the type to set.
     */
    public void setType(ProfileConfiguration.Type type) {
        this.type = type;
    }

    /**
     * Get profile id.
     * @return profile id.
     */

    public String getProfileId() {
        return profileId;
    }

    /**
     * Set profile id.
     * @param profileId profile id.
     */

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

}
