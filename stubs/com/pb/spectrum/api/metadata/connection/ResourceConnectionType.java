package com.pb.spectrum.api.metadata.connection;

/*
 * Stand-in for the host platform's API: the factory and type of a connection.
 */
public class ResourceConnectionType {

    private final String factoryName;
    private final String typeName;

    public ResourceConnectionType(String factoryName, String typeName) {
        this.factoryName = factoryName;
        this.typeName = typeName;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public String getTypeName() {
        return typeName;
    }
}
