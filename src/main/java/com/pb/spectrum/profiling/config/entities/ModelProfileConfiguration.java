/*
 * Model-based profile configuration that caches the first data model's name and type as its data
 * source and type. Setting the model list fills name, type and table count together. The getters
 * fill name and type lazily only while they are still null, so explicitly set values win. The
 * table count, by contrast, is re-read from the first model on every call.
 */
package com.pb.spectrum.profiling.config.entities;

import com.fasterxml.jackson.annotation.JsonView;
import com.pb.spectrum.metadata.integration.api.model.ModelType;
import com.pb.spectrum.profiling.jsonviews.Views;

import java.util.List;

public class ModelProfileConfiguration extends ProfileConfiguration {

    private List<DataModel> dataModels;

    @JsonView(Views.TableView.class)
    private String dataSource;

    @JsonView(Views.TableView.class)
    private ModelType dataSourceType;

    public List<DataModel> getDataModels() {
        return dataModels;
    }

    public void setDataModels(List<DataModel> dataModels) {
        this.dataModels = dataModels;
        // A non-empty list overwrites any earlier name, type and count; a null or empty list keeps
        // the old values.
        if (null != dataModels && dataModels.size() > 0) {
            dataSource = dataModels.get(0).getModelInfo().getName();
            cntTables = dataModels.get(0).getTables().size();
            dataSourceType = dataModels.get(0).getModelInfo().getType();
        }
    }

    @Override
    public String getDataSource() {
        // Only a missing name is filled in, so a name already set stays even if the models change
        // afterwards.
        if (dataSource == null && null != dataModels && dataModels.size() > 0) {
            dataSource = dataModels.get(0).getModelInfo().getName();
        }
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDataSourceType() {
        // Fills the type lazily in the same way as the data source. Callers receive the enum's
        // name, not the enum, or null when there is no type.
        if (dataSourceType == null && null != dataModels && dataModels.size() > 0) {
            dataSourceType = dataModels.get(0).getModelInfo().getType();
        }
        return dataSourceType == null ? null : dataSourceType.name();
    }

    public void setDataSourceType(ModelType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    @Override
    public int getCntTables() {
        // Unlike name and type, the count is refreshed on each read, so a value from setCntTables
        // lasts only while there are no models.
        if (null != dataModels && dataModels.size() > 0) {
            this.cntTables = dataModels.get(0).getTables().size();
        }
        return cntTables;
    }

    @Override
    public void setCntTables(int cntTables) {
        this.cntTables = cntTables;
    }
}
