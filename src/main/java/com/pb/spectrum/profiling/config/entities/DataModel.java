/*
 * Bean pairing a deployed model's info with the tables to profile from it, shaped like
 * ConnectionSource.
 */
package com.pb.spectrum.profiling.config.entities;

import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;

import java.util.List;

/**
 * A deployed model and the tables of it to profile.
 */
public class DataModel {

    private ModelInfo modelInfo;

    /**
     * Null until set; nothing here checks that the tables belong to the model.
     */
    private List<Table> tables;

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    public void setModelInfo(ModelInfo modelInfo) {
        this.modelInfo = modelInfo;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }
}
