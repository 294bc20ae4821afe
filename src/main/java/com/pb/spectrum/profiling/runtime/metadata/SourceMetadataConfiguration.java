package com.pb.spectrum.profiling.runtime.metadata;

/**
 * Configuration for connectivity to source/metadata.
 */
public class SourceMetadataConfiguration {

    /**
     * Model store name.
     */
    private String instanceName;
    
    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    /**
     * Connection used to reach the model store. MetadataIntegrationManagerImpl always sets it to
     * ProfilerInternalConnection.
     */
    private String connectionName;

    /**
     * Get the name of the model store.
     * 
     * @return instance name
     */
    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Setter for instance name
     * @param instanceName
     */
    public void setInstanceName(String instanceName) {
        // Null when the profile type matched none of the deploy branches.
        this.instanceName = instanceName;
    }

    public String getConnectionName() {
        return connectionName;
    }
}
