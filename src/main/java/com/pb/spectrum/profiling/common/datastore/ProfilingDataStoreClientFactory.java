/*
 * Interface through which callers get a store client bound to one index;
 * ElasticDataStoreClientFactory implements it over one shared transport client.
 */
package com.pb.spectrum.profiling.common.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

public interface ProfilingDataStoreClientFactory {

    /**
     * A client bound to the given index.
     */
    ProfilingStoreClient createESClient(IndexConfiguration indexConfiguration) throws ProfilingException;
}
