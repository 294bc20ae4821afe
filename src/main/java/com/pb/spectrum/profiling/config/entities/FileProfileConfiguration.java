/*
 * File-based profile configuration that derives its table count from the first file model's
 * tables. Its data source label comes from how many files that model has options for. The reported
 * type is always the fixed flat-file label.
 */
package com.pb.spectrum.profiling.config.entities;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FileProfileConfiguration extends ProfileConfiguration {

    private List<FileModel> dataModels;

    @Override
    public int getCntTables() {
        if (null != dataModels && dataModels.size() > 0) {
            this.cntTables = dataModels.get(0).getTables().size();
        }
        return cntTables;
    }

    @Override
    public void setCntTables(int cntTables) {
        this.cntTables = cntTables;
    }

    @Override
    public String getDataSource() {
        // With options for two files the label reads "2 File(s)". An empty option map, or no model
        // at all, gives null.
        if (null != dataModels && dataModels.size() > 0 && dataModels.get(0).getFileNameToOptions().size() > 0) {
            Map<String, Map<String, Serializable>> fileNameToOptions = dataModels.get(0).getFileNameToOptions();
            return String.format("%d File(s)", fileNameToOptions.size());
        }
        return null;
    }

    @Override
    public String getDataSourceType() {
        return "Flat File";
    }

    public List<FileModel> getDataModels() {
        return dataModels;
    }

    public void setDataModels(List<FileModel> dataModels) {
        this.dataModels = dataModels;
    }
}
