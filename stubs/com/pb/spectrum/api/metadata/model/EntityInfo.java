package com.pb.spectrum.api.metadata.model;

import java.util.Map;

/*
 * Stand-in for the host platform's API: the name and properties of a model entity (a table).
 */
public class EntityInfo {

    private String entityName;
    private Map<String, String> entityProperties;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, String> getEntityProperties() {
        return entityProperties;
    }

    public void setEntityProperties(Map<String, String> entityProperties) {
        this.entityProperties = entityProperties;
    }
}
