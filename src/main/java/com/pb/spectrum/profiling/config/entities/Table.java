/*
 * Bean for one table of a model or connection: its name, column fields and source-given
 * properties, all null until set.
 */
package com.pb.spectrum.profiling.config.entities;

import com.pb.spectrum.iosdk.datasource.Field;

import java.util.List;
import java.util.Map;

/**
 * A table to profile, with its columns and the properties the source gives it.
 */
public class Table {

    private String name;

    private List<Field> columns;

    private Map<String, String> tableProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Field> getColumns() {
        return columns;
    }

    /**
     * Stores the list itself, so later changes to it show through getColumns.
     */
    public void setColumns(List<Field> columns) {
        this.columns = columns;
    }

    public Map<String, String> getTableProperties() {
        return tableProperties;
    }

    /**
     * Properties are string pairs and, like the columns, kept by reference.
     */
    public void setTableProperties(Map<String, String> tableProperties) {
        this.tableProperties = tableProperties;
    }
}
