/*
 * Serializable holder for a file-based data model, pairing per-file options with the tables
 * profiled from those files.
 */
package com.pb.spectrum.profiling.config.entities;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FileModel implements Serializable {

    /**
     * The outer key is a file name and the inner map holds that file's options; values are
     * Serializable so the whole model can be serialized.
     */
    private Map<String, Map<String, Serializable>> fileNameToOptions;
    private List<Table> tables;

    public Map<String, Map<String, Serializable>> getFileNameToOptions() {
        return fileNameToOptions;
    }

    public void setFileNameToOptions(Map<String, Map<String, Serializable>> fileNameToOptions) {
        this.fileNameToOptions = fileNameToOptions;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }
}
