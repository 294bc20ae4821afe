/*
 * Creates a named, typed connection from its options.
 */
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Map;

/*
 * Stand-in for the host platform's API: creates connections.
 */
public interface ResourceConnectionConfigurator {

    void createConnection(ResourceConnectionType type, String name, boolean overwrite, Map<String, Serializable> options)
            throws ResourceConnectionException;
}
