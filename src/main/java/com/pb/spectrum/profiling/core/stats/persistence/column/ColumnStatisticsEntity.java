package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;

/**
 * One statistic of one column in a table run, built by the profiling job.
 */
@NodeEntity
public class ColumnStatisticsEntity extends StatisticsEntity {

    @Property(name = "ColumnName")
    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
