package com.pb.spectrum.metadata.integration.api.model;

/*
 * Stand-in for the host platform's API: the name and type of a data source.
 */
public class DataSourceInfo {

    private String dataSourceName;
    private String dataSourceType;

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
}
