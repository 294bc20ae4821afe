/*
 * Pairs a stored profile runtime record with its parsed configuration and a record count. The
 * record-based constructor parses the record's JSON configuration into the concrete class chosen
 * by the record's type, then copies that type onto the result. Callers therefore receive a typed
 * configuration without parsing it themselves. The no-argument constructor leaves everything
 * unset; only the configuration and record count can be filled later through setters.
 */
package com.pb.spectrum.profiling.config.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.jsonviews.Views;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.IOException;
import java.io.Serializable;

public class ProfileInfo implements Serializable {
    private ProfileRuntimeEntity profileRuntimeEntity;
    private ProfileConfiguration profileConfiguration;

    /**
     * The only field here marked for the table JSON view; it is set by callers and not derived
     * from the runtime record.
     */
    @JsonView(Views.TableView.class)
    private long cntRecords;

    public ProfileInfo() {
    }

    public ProfileInfo(ProfileRuntimeEntity profileRuntimeEntity) throws IOException {
        // Turns off binding through all accessors and reads JSON straight into fields of any
        // visibility. As a result, setters such as setDataModels, which also fill cached values,
        // do not run while reading; cached fields hold only what the JSON contains until a lazy
        // getter fills them.
        ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        // The module from ProfilerCommonUtil is registered before any read so it applies to every
        // configuration class below.
        objectMapper.registerModule(new ProfilerCommonUtil.IdentifiableDeserializableModule());
        this.profileRuntimeEntity = profileRuntimeEntity;
        ProfileConfiguration profileConfiguration = null;
        switch (profileRuntimeEntity.getType()) {
            case Model:
                profileConfiguration = objectMapper.readValue(profileRuntimeEntity.getProfileConfigurationAsJSON(), ModelProfileConfiguration.class);
                break;
            case Connection:
                profileConfiguration = objectMapper.readValue(profileRuntimeEntity.getProfileConfigurationAsJSON(), ConnectionProfileConfiguration.class);
                break;
            case File:
                profileConfiguration = objectMapper.readValue(profileRuntimeEntity.getProfileConfigurationAsJSON(), FileProfileConfiguration.class);
                break;
        }

        // The type comes from the runtime record rather than from the JSON, so it matches the
        // class chosen by the switch.
        profileConfiguration.setType(profileRuntimeEntity.getType());
        this.profileConfiguration = profileConfiguration;
    }

    public void setProfileConfiguration(ProfileConfiguration profileConfiguration) {
        this.profileConfiguration = profileConfiguration;
    }

    public ProfileRuntimeEntity getProfileRuntimeEntity() {
        return profileRuntimeEntity;
    }

    public ProfileConfiguration getProfileConfiguration() {
        return profileConfiguration;
    }

    public long getCntRecords() {
        return cntRecords;
    }

    public void setCntRecords(long cntRecords) {
        this.cntRecords = cntRecords;
    }
}
