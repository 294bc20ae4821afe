package com.pb.spectrum.profiling.config.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pb.spectrum.profiling.config.sampling.SamplingConfiguration;

import java.util.Map;

/**
 * What a profile is: its name, the rules to run with their options, how rows are sampled and who
 * is told when a run ends. The subclasses hold the sources. Unknown properties, such as the derived
 * dataSource of a configuration read back from the REST output, are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ProfileConfiguration {

    public enum Type {
        Model, Connection, File
    }

    private String name;

    private String profileId;

    private Type type;

    /**
     * Rule name to that rule's options.
     */
    private Map<String, Map<String, Object>> rules;

    private SamplingConfiguration samplingConfiguration;

    private Notification notification;

    protected int cntTables;

    public abstract int getCntTables();

    public abstract void setCntTables(int cntTables);

    public abstract String getDataSource();

    public abstract String getDataSourceType();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Map<String, Map<String, Object>> getRules() {
        return rules;
    }

    public void setRules(Map<String, Map<String, Object>> rules) {
        this.rules = rules;
    }

    public SamplingConfiguration getSamplingConfiguration() {
        return samplingConfiguration;
    }

    public void setSamplingConfiguration(SamplingConfiguration samplingConfiguration) {
        this.samplingConfiguration = samplingConfiguration;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
