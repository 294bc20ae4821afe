/*
 * createESClient returns a light inner client that holds only its index configuration. Every call
 * that touches the store goes through the synchronized getClient, so all index clients share one
 * connection built from host, port and clusterName. Settings changed after that connection is
 * built take effect only after destroy() has cleared it; the next store call then opens a new one.
 */
package com.pb.spectrum.profiling.common.datastore.elastic;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Creates index-bound clients over one Elasticsearch transport client, which is opened on first
 * use (so the module may start before the node) and closed by destroy().
 */
public class ElasticDataStoreClientFactory implements ProfilingDataStoreClientFactory {

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Defaults used unless the setters run first; they are read only when getClient builds the
     * connection.
     */
    private String host = "127.0.0.1";
    private int port = 9300;
    private String clusterName = "elasticsearch";
    /**
     * Guarded by this object's monitor; null until the first store call and again after destroy().
     */
    private TransportClient transportClient;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    @Override
    public ProfilingStoreClient createESClient(IndexConfiguration indexConfiguration) {
        return new ElasticStoreClient(indexConfiguration);
    }

    /**
     * Synchronized with getClient so the field is not replaced while it is being built or checked;
     * nulling it lets the next store call open a fresh connection.
     */
    public synchronized void destroy() {
        if (transportClient != null) {
            transportClient.close();
            transportClient = null;
        }
    }

    private synchronized TransportClient getClient() throws ProfilingException {
        if (transportClient == null) {
            try {
                TransportClient client = new PreBuiltTransportClient(Settings.builder()
                        .put("cluster.name", clusterName).build());
                client.addTransportAddress(new TransportAddress(InetAddress.getByName(host), port));
                // Assigned only after the address is added, so an UnknownHostException leaves the
                // field null and the next call tries again.
                transportClient = client;
                log.info("Profiling store client opened for " + host + ":" + port);
            } catch (UnknownHostException e) {
                throw new ProfilingException(e);
            }
        }
        // Checked on every call, not only the first: a connection that exists but reaches no node,
        // for example while the node is down, still fails here with a ProfilingException.
        if (transportClient.connectedNodes().isEmpty()) {
            throw new ProfilingException("No profiling store node reachable at " + host + ":" + port);
        }
        return transportClient;
    }

    private class ElasticStoreClient implements ProfilingStoreClient {

        private final IndexConfiguration indexConfiguration;

        ElasticStoreClient(IndexConfiguration indexConfiguration) {
            this.indexConfiguration = indexConfiguration;
        }

        @Override
        public IndexConfiguration getIndexConfiguration() {
            return indexConfiguration;
        }

        @Override
        public TransportClient getTransportClient() throws ProfilingException {
            return getClient();
        }

        @Override
        public void deleteIndex() throws ProfilingException {
            try {
                // get() blocks until the store answers; store errors are wrapped, while a
                // ProfilingException from getClient passes through unchanged.
                getClient().admin().indices().prepareDelete(indexConfiguration.getIndexName()).get();
            } catch (ElasticsearchException e) {
                throw new ProfilingException("Failed to delete index " + indexConfiguration.getIndexName(), e);
            }
        }
    }
}
