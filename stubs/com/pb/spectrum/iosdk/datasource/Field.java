package com.pb.spectrum.iosdk.datasource;

/*
 * Stand-in for the host platform's API: a column of a data source, with its name and type.
 */
public class Field {

    private String name;
    private String type;

    public Field() {
    }

    public Field(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
