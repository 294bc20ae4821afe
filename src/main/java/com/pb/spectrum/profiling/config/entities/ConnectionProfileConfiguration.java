/*
 * Holds a connection-based profile's sources. It derives the values the base profile configuration
 * reports (table count, data source name and data source type) from the first source in the list
 * only. createPhysicalModelConfiguration turns that same first source into a physical model
 * configuration with one entity definition per table. Later entries in the list are not consulted
 * by any method here.
 */
package com.pb.spectrum.profiling.config.entities;

import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.model.PhysicalModelConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ConnectionProfileConfiguration extends ProfileConfiguration {

    private List<ConnectionSource> dataModels;

    public List<ConnectionSource> getDataModels() {
        return dataModels;
    }

    /**
     * Caches the first source's table count into the inherited counter at assignment time. A null
     * or empty list keeps whatever count was stored before.
     */
    public void setDataModels(List<ConnectionSource> dataModels) {
        this.dataModels = dataModels;
        if (null != dataModels && dataModels.size() > 0) {
            this.cntTables = dataModels.get(0).getTables().size();
        }
    }

    @Override
    public int getCntTables() {
        // The count is recomputed from the first source on every call, so it follows later changes
        // to that source's tables. The stored value is returned only while there is no source; for
        // example, setCntTables(5) with a null list makes this return 5.
        if (null != dataModels && dataModels.size() > 0) {
            this.cntTables = dataModels.get(0).getTables().size();
        }
        return cntTables;
    }

    @Override
    public void setCntTables(int cntTables) {
        // A value set here is replaced on the next getCntTables call whenever a source is present.
        this.cntTables = cntTables;
    }

    @Override
    public String getDataSourceType() {
        // Gives null rather than a default type when the list is null or empty.
        String datasourceType = null;
        if (null != dataModels && dataModels.size() > 0) {
            datasourceType = dataModels.get(0).getDataSourceInfo().getDataSourceType();
        }
        return datasourceType;
    }

    @Override
    public String getDataSource() {
        String datasource = null;
        if (null != dataModels && dataModels.size() > 0) {
            datasource = dataModels.get(0).getDataSourceInfo().getDataSourceName();
        }
        return datasource;
    }

    public PhysicalModelConfiguration createPhysicalModelConfiguration() {
        PhysicalModelConfiguration physicalModelConfiguration = new PhysicalModelConfiguration();
        if (null != dataModels && dataModels.size() > 0) {
            ConnectionSource connectionSource = dataModels.get(0);
            physicalModelConfiguration.setDataSourceInfo(connectionSource.getDataSourceInfo());
            // The model name is a fixed literal, so every configuration built here carries the
            // same name whatever the source.
            physicalModelConfiguration.setModelName("ProfilerTempModel");

            // Each table becomes one entity whose name and properties come from the table, with
            // column names taken from the table's fields in their listed order.
            List<EntityDefinition> entityDefinitions = new ArrayList<>();
            List<Table> tables = connectionSource.getTables();
            if (null != tables) {
                tables.forEach(table -> {
                    EntityDefinition entityDefinition = new EntityDefinition();
                    EntityInfo entityInfo = new EntityInfo();
                    entityInfo.setEntityName(table.getName());
                    entityInfo.setEntityProperties(table.getTableProperties());
                    entityDefinition.setEntityInfo(entityInfo);
                    List<String> columnNames = table.getColumns().stream().map(Field::getName)
                            .collect(Collectors.toList());
                    entityDefinition.setColumnNames(columnNames);
                    entityDefinitions.add(entityDefinition);
                });
            }
            // With a source but null tables, the entity list is set but empty. With no source at
            // all, the returned configuration has neither data source info nor entity definitions.
            physicalModelConfiguration.setEntityDefinitions(entityDefinitions);
        }
        return physicalModelConfiguration;
    }
}
