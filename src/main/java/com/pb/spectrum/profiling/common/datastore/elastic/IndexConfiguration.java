package com.pb.spectrum.profiling.common.datastore.elastic;

/**
 * Names the Elasticsearch index that holds the rows of one table run.
 */
public class IndexConfiguration {

    private final String indexName;

    public IndexConfiguration(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }
}
