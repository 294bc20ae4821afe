/*
 * Bean pairing a connection's data source description with the tables to profile from it;
 * DataModel has the same shape with a ModelInfo in place of the DataSourceInfo.
 */
package com.pb.spectrum.profiling.config.entities;

import com.pb.spectrum.metadata.integration.api.model.DataSourceInfo;

import java.util.List;

/**
 * A connection's data source and the tables of it to profile.
 */
public class ConnectionSource {

    private DataSourceInfo dataSourceInfo;

    /**
     * Each Table carries its own columns and properties; null until set.
     */
    private List<Table> tables;

    public DataSourceInfo getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(DataSourceInfo dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }
}
