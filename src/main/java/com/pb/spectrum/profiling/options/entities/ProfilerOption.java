package com.pb.spectrum.profiling.options.entities;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

/**
 * Profile option entity.
 */

@NodeEntity
public class ProfilerOption {

    /**
     * The name is the id. The option manager only ever uses "defaultOption", so one row holds the
     * global option.
     */
    @Id
    @Property(name = "name")
    private String name;


    /**
     * The string "optionsMapAsJson" passed to update in ProfilerOptionManagerImpl must match this
     * property name.
     */
    @Property(name = "optionsMapAsJson")
    private String optionsMapAsJson;

    /**
     * Default Constructor.
     */
    public ProfilerOption() {

    }


    /**
     * Get name for the profile option.
     * @return name for the profile option.
     */
    public String getName() {
        return name;
    }

    /**
     * Set name for the profile option.
     * @param name name for the profile option
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Get options map as JSON.
     * @return options map as JSON.
     */
    public String getOptionsMapAsJson() {
        return optionsMapAsJson;
    }

    /**
     * Set options map as JSON.
     * @param optionsMapAsJson options map as JSON.
     */
    public void setOptionsMapAsJson(String optionsMapAsJson) {
        this.optionsMapAsJson = optionsMapAsJson;
    }

}
