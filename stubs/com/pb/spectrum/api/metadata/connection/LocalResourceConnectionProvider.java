/*
 * createConnection stores a copy of the options; a name already used under the same type name is
 * refused unless overwrite is set, while other types may reuse it.
 */
package com.pb.spectrum.api.metadata.connection;

/*
 * Stand-in for the host platform's API: the connection registry. Keeps connections in memory by
 * type name and connection name, with their options.
 */

import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalResourceConnectionProvider implements ResourceConnectionProvider, ResourceConnectionConfigurator {

    private final Map<String, Map<String, Map<String, Serializable>>> connections = new HashMap<>();

    @Override
    public synchronized List<String> listConnectionNames(String connectionType) {
        return new ArrayList<>(connections.getOrDefault(connectionType, Map.of()).keySet());
    }

    @Override
    public ResourceConnectionConfigurator getConfigurator() {
        return this;
    }

    @Override
    public synchronized void createConnection(ResourceConnectionType type, String name, boolean overwrite, Map<String, Serializable> options)
            throws ResourceConnectionException {
        Map<String, Map<String, Serializable>> ofType = connections.computeIfAbsent(type.getTypeName(), t -> new LinkedHashMap<>());
        if (!overwrite && ofType.containsKey(name)) {
            throw new ResourceConnectionException("Connection " + name + " of type " + type.getTypeName() + " already exists");
        }
        ofType.put(name, new HashMap<>(options));
    }
}
