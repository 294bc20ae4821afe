package com.pb.spectrum.metadata.integration.api.entity;

import com.pb.spectrum.api.metadata.model.EntityInfo;

import java.util.List;

/*
 * Stand-in for the host platform's API: an entity of a model and the columns taken from it.
 */
public class EntityDefinition {

    private EntityInfo entityInfo;
    private List<String> columnNames;

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = columnNames;
    }
}
