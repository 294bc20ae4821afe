package com.pb.spectrum.api.metadata.connection;

import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;

import java.util.List;

/*
 * Stand-in for the host platform's API: lists the configured connections by type.
 */
public interface ResourceConnectionProvider {

    List<String> listConnectionNames(String connectionType);

    ResourceConnectionConfigurator getConfigurator() throws ResourceConnectionException;
}
