/*
 * The three subclasses add nothing, so column, virtual-column and table previews all run this one
 * query. getPreview keeps no state and takes the index from the client rather than from the
 * request.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows behind one statistic from the table run's index: the rows whose statistic field
 * holds the requested value (or, with no value, every row that has the field), in the request's
 * 1-based inclusive from..to window, with only the required fields.
 */
public abstract class ResultsGenerator {

    public PreviewResults getPreview(ProfilingStoreClient client, PreviewRequest request) throws ProfilingException {
        String indexName = client.getIndexConfiguration().getIndexName();
        List<String> fields = request.getRequiredFields();
        // A term query matches the stored value exactly without analysis, so the value must equal
        // the indexed form of the field.
        QueryBuilder query = request.getValue() == null
                ? QueryBuilders.existsQuery(request.getFieldName())
                : QueryBuilders.termQuery(request.getFieldName(), request.getValue());
        try {
            // With from 11 and to 20 the search skips 10 hits and returns 10; total-hit tracking
            // makes the count exact rather than capped.
            SearchResponse response = client.getTransportClient().prepareSearch(indexName)
                    .setQuery(query)
                    .setFrom(request.getFrom() - 1)
                    .setSize(request.getTo() - request.getFrom() + 1)
                    .setFetchSource(fields.toArray(new String[0]), null)
                    .setTrackTotalHits(true)
                    .get();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (SearchHit hit : response.getHits().getHits()) {
                Map<String, Object> source = hit.getSourceAsMap();
                Map<String, Object> row = new LinkedHashMap<>();
                // Rows follow the order of the required fields, and a field absent from a hit's
                // source still appears with a null value, so every row has every column.
                for (String field : fields) {
                    row.put(field, source.get(field));
                }
                rows.add(row);
            }
            // totalHits counts all matches, not just this window, so a caller can page through
            // them.
            return new PreviewResults(fields, rows, response.getHits().getTotalHits().value);
        } catch (ElasticsearchException e) {
            // Only store errors are wrapped; a ProfilingException from getTransportClient, such as
            // no reachable node, passes through as is.
            throw new ProfilingException("Failed to read the preview from index " + indexName, e);
        }
    }
}
