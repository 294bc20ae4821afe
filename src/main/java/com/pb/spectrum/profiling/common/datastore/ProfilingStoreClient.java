package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import org.elasticsearch.client.transport.TransportClient;

/**
 * Access to the profiling store for one index.
 */
public interface ProfilingStoreClient {

    IndexConfiguration getIndexConfiguration();

    /**
     * The shared client; fails when no store node is reachable.
     */
    TransportClient getTransportClient() throws ProfilingException;

    void deleteIndex() throws ProfilingException;
}
