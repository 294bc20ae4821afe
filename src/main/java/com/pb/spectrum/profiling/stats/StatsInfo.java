package com.pb.spectrum.profiling.stats;

/**
 * Describes one available statistic: its id, label, the group it is shown in and its chart type.
 */
public class StatsInfo {

    private String id;
    private String label;
    private String groupName;
    private String chartType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }
}
