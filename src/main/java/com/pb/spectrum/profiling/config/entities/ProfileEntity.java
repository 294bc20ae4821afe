package com.pb.spectrum.profiling.config.entities;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

/**
 * Stored profile node. The annotated property names are the stored keys, independent of the Java
 * field names.
 */
@NodeEntity
public class ProfileEntity {

    /**
     * Marked for auto-generation, so a new entity can be persisted without setting an id.
     */
    @Id(autoGenerate = true)
    @Property(name = "ProfileId")
    private String profileId;

    @Property(name = "Type")
    private ProfileConfiguration.Type type;

    /**
     * Profile details are kept as a single string property.
     */
    @Property(name = "ProfileDetails")
    private String profileDetails;

    /**
     * @return the profileId
     */
    public String getProfileId() {
        return profileId;
    }


    /**
     * @param profileId the profileId to set
     */
    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }


    /**
     * @return the profileDetails
     */
    public String getProfileDetails() {
        return profileDetails;
    }


    /**
     * @param profileDetails the profileDetails to set
     */
    public void setProfileDetails(String profileDetails) {
        this.profileDetails = profileDetails;
    }


    /**
     * @return the type
     */
    public ProfileConfiguration.Type getType() {
        return type;
    }


    /**
     * @param type the type to set
     */
    public void setType(ProfileConfiguration.Type type) {
        this.type = type;
    }

}
