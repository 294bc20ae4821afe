/*
 * Drives the statistics resources end to end against one shared, completed run. Setup creates a
 * two-table model profile and starts a run. It stores statistics for each table run, indexes five
 * Customer rows and completes both table jobs. It then waits until the run reports COMPLETED with
 * an index, and starts a second run that stores one statistic and is left open. The tests read
 * everything back through the statisticsManager bean or over HTTP under BASE, covering column,
 * table, virtual-column and model statistics, lists, summaries and previews. They share the static
 * run ids and stored data and do not write to run, so their order among themselves does not
 * matter.
 */
package com.pb.spectrum.profiling.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.product.job.LocalJobExecutor;
import com.pb.spectrum.api.security.LocalSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.ModuleTest;
import com.pb.spectrum.profiling.TestHost;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A completed run of a two-table model profile, its statistics stored and rows indexed as the
 * profiling job would, read back through the statistics resources.
 */
class StatisticsEndToEndTest extends ModuleTest {

    /**
     * Path prefix for every statistics resource used here: single statistics, list/, summary/ and
     * the /preview suffix.
     */
    private static final String BASE = "/runtime/profile/stats/";
    /**
     * Written with single quotes to avoid escaping; the replace turns them into double quotes.
     * Model CRM has Customer (Id, City) and Order (Id, Total), so later summaries count 2 columns
     * for Customer.
     */
    private static final String PROFILE = ("{'name':'customers','dataModels':[{'modelInfo':{'name':'CRM','type':'Physical'},'tables':["
            + "{'name':'Customer','columns':[{'name':'Id','type':'integer'},{'name':'City','type':'string'}]},"
            + "{'name':'Order','columns':[{'name':'Id','type':'integer'},{'name':'Total','type':'double'}]}]}],"
            + "'rules':{'Completeness':{},'Uniqueness':{}}}").replace('\'', '"');
    /**
     * Prefix of every statistic name and label, and of group names in info(), as P + "groupname."
     * + group.
     */
    private static final String P = "pb.metadata.profiling.server.stats.";
    /**
     * Built through id(), so the rule comes from rule(): frequency maps to "Uniqueness", not to a
     * rule of its own.
     */
    private static final String FREQUENCY = id("frequency");
    private static final String DETECTED = id("detectedtype");
    private static final String ROWS = id("rowcompleteness");
    private static final String NULLS = id("rownullcounts");
    /**
     * Built directly rather than through id() because rule("completeness") would give
     * "Completeness", while the model statistic is expected under "Internal Rule".
     */
    private static final String MODEL = ProfilingUtil.getStatsID("Internal Rule", P + "completeness");

    /**
     * Set once in setup; read by every test as the completed run.
     */
    static long run;
    /**
     * The run left open; only the preview test uses it, expecting 204 because it has no index.
     */
    static long openRun;

    /**
     * Runs once before all tests; everything after relies on its stored statistics, indexed rows
     * and COMPLETED status.
     */
    @BeforeAll
    static void completeARun() throws Exception {
        // The create response body carries profileId, which is used to load the stored
        // ProfileConfiguration.
        JsonNode created = json(host.send("POST", "/configuration/profile/create?type=Model", "application/json", PROFILE).body());
        ProfileConfiguration configuration = host.bean(ProfilerConfigurationManager.class).getProfileConfiguration(created.get("profileId").asText());
        run = runBehindLicence(configuration);
        // Statistics and indexes are keyed by table run id, not table name, so names are mapped to
        // ids first.
        Map<String, String> tableRuns = tableRuns(run);
        String customer = tableRuns.get("Customer");
        String order = tableRuns.get("Order");
        // Customer's totals of 5 match the five indexed rows. City gets four column statistics and
        // Id one. rowcompleteness becomes a table entity, and rownullcounts, through its
        // aggregator type, a virtual-column entity.
        stats().storeStats(customer, List.of(
                stat(customer, "City", "columncompleteness", "Completeness", "City", Map.of("Null", 1, "Non-null", 4), 5),
                stat(customer, "City", "uniqueness", "Unique", "City", Map.of("Distinct", 2), 5),
                stat(customer, "City", "frequency", "Frequency", "City", Map.of("Paris", 3, "Rome", 1), 5),
                stat(customer, "City", "detectedtype", "SemanticTypeAggregator", "City_type", Map.of("City", 4), 5),
                stat(customer, "Id", "columncompleteness", "Completeness", "Id", Map.of("Null", 0, "Non-null", 5), 5),
                stat(customer, null, "rowcompleteness", "RowLevelCompleteness", "row_complete", Map.of("Complete Rows", 4, "Incomplete Rows", 1), 5),
                stat(customer, null, "rownullcounts", "RowLevelNullCountFrequency", "null_count", Map.of("0", 4, "1", 1), 5)));
        // Order holds only row completeness (2 of 3), which the model test adds to Customer's: 4+2
        // complete, 1+1 incomplete, 5+3 total.
        stats().storeStats(order, List.of(
                stat(order, null, "rowcompleteness", "RowLevelCompleteness", "row_complete", Map.of("Complete Rows", 2, "Incomplete Rows", 1), 3)));
        // Columns follow names in index(): Id, City, row_complete, null_count. These are the
        // profilingStoreFieldName values above, and they agree with the stored counts: Paris three
        // times, Rome once, and row 5 with a null City, incomplete, one null.
        index(customer, new String[][] {{"1", "Paris", "true", "0"}, {"2", "Paris", "true", "0"}, {"3", "Rome", "true", "0"},
                {"4", "Paris", "true", "0"}, {"5", null, "false", "1"}});

        LocalJobExecutor jobs = host.bean(LocalJobExecutor.class);
        // One job is expected per table run, so both must have started before they can be
        // completed.
        await(() -> jobs.getStartedJobOptions().size() == 2);
        for (Map.Entry<String, Map<String, String>> job : jobs.getStartedJobOptions().entrySet()) {
            // The count passed is 5 for the Customer table run and 3 for Order, the same totals as
            // their stored statistics.
            jobs.completeJob(job.getKey(), job.getValue().get("profile_table_run_id").equals(customer) ? 5 : 3);
        }
        ProfilerRuntimePersistenceManager runs = host.bean(ProfilerRuntimePersistenceManager.class);
        // Both conditions are awaited because the previews need the index flag as well as the
        // completed status.
        await(() -> "COMPLETED".equals(runs.getProfileRuntimeEntity(run).getStatus()) && runs.getProfileRuntimeEntity(run).isIndexExist());

        // A second run, left running: its statistic is stored but it has no index yet.
        openRun = runBehindLicence(configuration);
        String openCustomer = tableRuns(openRun).get("Customer");
        // A single Paris count; the preview test expects 204 on this run since nothing was indexed
        // for it.
        stats().storeStats(openCustomer, List.of(
                stat(openCustomer, "City", "frequency", "Frequency", "City", Map.of("Paris", 3), 5)));
    }

    @Test
    void storedStatisticsAreKeptPerKindAndPerTableRun() throws Exception {
        // Compared as an ordered list, so the manager must return City's statistics in storing
        // order; Id's completeness is excluded by the column filter.
        assertEquals(List.of(id("columncompleteness"), id("uniqueness"), FREQUENCY, DETECTED), stats().fetchAvailableStatisticsForColumn(run, "CRM", "Customer", "City")
                .stream().map(StatisticsEntity::getStatisticsID).collect(Collectors.toList()));
        // Only rowcompleteness counts as a table statistic here; rownullcounts was stored as a
        // virtual-column entity.
        List<TableStatisticsEntity> tableStats = stats().fetchAvailableStatisticsForTable(run, "CRM", "Customer");
        assertEquals(1, tableStats.size());
        assertEquals(ROWS, tableStats.get(0).getStatisticsID());
        // Read by id through the virtual-column lookup, giving back the map stored in setup.
        assertEquals(Map.of("0", 4, "1", 1), stats().fetchVirtualColumnStatisticsEntity(run, "CRM", "Customer", NULLS).getAggregationResults().getResults());
    }

    @Test
    void aColumnStatisticIsServedAndAMissingOneIsAnError() throws Exception {
        JsonNode frequency = host.get(BASE + run + "/CRM/Customer/City/" + FREQUENCY);
        assertEquals(json("{'Paris':3,'Rome':1}"), frequency.get("results"));
        assertEquals(5, frequency.get("totalRecordCount").asLong());
        // Id has no frequency statistic stored, and the resource answers 500 rather than an empty
        // body.
        assertEquals(500, host.send("GET", BASE + run + "/CRM/Customer/Id/" + FREQUENCY, null, null).statusCode());
    }

    @Test
    void aTableStatisticFallsBackToTheVirtualColumnOne() throws Exception {
        // A real table statistic, served directly.
        assertEquals(4, host.get(BASE + run + "/CRM/Customer/" + ROWS).get("results").get("Complete Rows").asInt());
        // rownullcounts is not a table entity, yet the table path still serves it from the
        // virtual-column statistic.
        assertEquals(json("{'0':4,'1':1}"), host.get(BASE + run + "/CRM/Customer/" + NULLS).get("results"));
        // Frequency exists only as a column statistic, so asking for it at table level fails.
        assertEquals(500, host.send("GET", BASE + run + "/CRM/Customer/" + FREQUENCY, null, null).statusCode());
    }

    @Test
    void theModelStatisticSumsRowCompletenessOverItsTables() throws Exception {
        JsonNode model = host.get(BASE + run + "/CRM/" + MODEL);
        // Sums across Customer and Order: 4+2 = 6 complete and 1+1 = 2 incomplete rows.
        assertEquals(json("{'Complete Rows':6,'Incomplete Rows':2}"), model.get("results"));
        // 5 + 3 records.
        assertEquals(8, model.get("totalRecordCount").asLong());
    }

    @Test
    void theListsGiveGroupAndChartFromTheRules() throws Exception {
        JsonNode column = host.get(BASE + "list/" + run + "/CRM/Customer/City/");
        // The four City statistics; index 3 is the last one stored, the detected type.
        assertEquals(4, column.size());
        assertEquals(info(DETECTED, "detectedtype", "datatype", "Frequency"), column.get(3));
        JsonNode table = host.get(BASE + "list/" + run + "/CRM/Customer/");
        assertEquals(2, table.size());
        // Table list order: the table statistic first, then the virtual-column one, each with its
        // expected group and chart.
        assertEquals(info(ROWS, "rowcompleteness", "tabledefaultgroupname", "Donut"), table.get(0));
        assertEquals(info(NULLS, "rownullcounts", "completeness", "Frequency"), table.get(1));
        JsonNode model = host.get(BASE + "list/" + run + "/CRM/");
        assertEquals(1, model.size());
        // The model has a single list entry, the summed completeness statistic.
        assertEquals(info(MODEL, "completeness", "modeldefaultgroupname", "Donut"), model.get(0));
    }

    @Test
    void theListsAndSummariesNeedReadOnTheProfile() throws Exception {
        // PROFILE contains "customers" only as the profile name, so this gives a second profile
        // with the same model under a new name.
        String hidden = PROFILE.replace("customers", "hidden stats");
        JsonNode created = json(host.send("POST", "/configuration/profile/create?type=Model", "application/json", hidden).body());
        long hiddenRun = runBehindLicence(host.bean(ProfilerConfigurationManager.class).getProfileConfiguration(created.get("profileId").asText()));
        // Permission is denied by profile name, which is why the copy needs a distinct name.
        host.bean(LocalSecurityManager.class).deny("hidden stats", ProductSecurityPermission.READ);
        for (String path : List.of("list/" + hiddenRun + "/CRM/Customer/City/", "list/" + hiddenRun + "/CRM/Customer/", "summary/" + hiddenRun + "/CRM/")) {
            // The path is passed as the assertion message, so a failure names the endpoint.
            assertEquals(500, host.send("GET", BASE + path, null, null).statusCode(), path);
        }
    }

    @Test
    void theSummariesGiveColumnAndTableKpis() throws Exception {
        JsonNode columns = host.get(BASE + "summary/" + run + "/CRM/Customer");
        // One entry per Customer column, in profile order: Id, then City.
        assertEquals(2, columns.size());
        assertEquals("integer", columns.get(0).get("columnType").asText());
        assertEquals(json("{'Null':0,'Non-null':5}"), columns.get(0).get("completenessKPI").get("results"));
        JsonNode city = columns.get(1);
        assertEquals(json("{'Null':1,'Non-null':4}"), city.get("completenessKPI").get("results"));
        assertEquals(5, city.get("completenessKPI").get("totalRecordCount").asLong());
        assertEquals(json("{'City':4}"), city.get("detectedTypeKPI").get("results"));
        assertEquals(json("{'Distinct':2}"), city.get("uniquenessKPI").get("results"));

        JsonNode tables = host.get(BASE + "summary/" + run + "/CRM/");
        JsonNode customer = tables.get(0);
        // numOfColumns and numOfRecords are appended as JsonNode text, so numeric nodes print
        // bare; the string reads name, 2 columns, 5 records, 4 complete rows.
        assertEquals("Customer 2 5 4", customer.get("tableName").asText() + " " + customer.get("numOfColumns") + " "
                + customer.get("numOfRecords") + " " + customer.get("completenessKPI").get("results").get("Complete Rows"));
        // Order's record count matches the 3 passed when its job completed.
        assertEquals("Order 3", tables.get(1).get("tableName").asText() + " " + tables.get(1).get("numOfRecords"));
    }

    @Test
    void previewsReadTheIndexedRowsOfAStatisticInTheirWindow() throws Exception {
        // Three rows hold Paris; the window from=2 to=3 returns two of them while totalHits still
        // reports all three.
        JsonNode paris = host.get(BASE + run + "/CRM/Customer/City/" + FREQUENCY + "/preview?value=Paris&from=2&to=3");
        // Only the profiled columns come back, not the row_complete and null_count fields used for
        // matching.
        assertEquals(json("['Id','City']"), paris.get("columns"));
        assertEquals(3, paris.get("totalHits").asLong());
        assertEquals(2, paris.get("rows").size());
        paris.get("rows").forEach(row -> assertEquals("Paris", row.get("City").asText()));
        JsonNode anyCity = host.get(BASE + run + "/CRM/Customer/City/" + FREQUENCY + "/preview");
        // With no value, the hits are the four rows whose City is not null; row 5 is left out.
        assertEquals(4, anyCity.get("totalHits").asLong());

        JsonNode incomplete = host.get(BASE + run + "/CRM/Customer/" + ROWS + "/preview?value=false");
        // row_complete "false" matches only row 5, whose City comes back as JSON null.
        assertEquals(json("[{'Id':'5','City':null}]"), incomplete.get("rows"));
        JsonNode oneNull = host.get(BASE + run + "/CRM/Customer/" + NULLS + "/preview?value=1");
        assertEquals(json("[{'Id':'5','City':null}]"), oneNull.get("rows"));

        // openRun has a stored statistic but no index, giving 204 No Content.
        assertEquals(204, host.send("GET", BASE + openRun + "/CRM/Customer/City/" + FREQUENCY + "/preview?value=Paris", null, null).statusCode());
    }

    /**
     * Lets expected JSON be written with single quotes, so texts passed here cannot contain a
     * literal apostrophe.
     */
    private static JsonNode json(String text) throws Exception {
        return TestHost.JSON.readTree(text.replace('\'', '"'));
    }

    private static String rule(String label) {
        // Labels not listed, such as columncompleteness, rowcompleteness and rownullcounts, fall
        // back to "Completeness".
        return Map.of("uniqueness", "Uniqueness", "frequency", "Uniqueness", "detectedtype", "Data Type Detection").getOrDefault(label, "Completeness");
    }

    private static String id(String label) {
        // For example, id("detectedtype") is getStatsID("Data Type Detection", P +
        // "detectedtype").
        return ProfilingUtil.getStatsID(rule(label), P + label);
    }

    private static JsonNode info(String id, String label, String group, String chart) {
        // Converted to a tree so comparison with the response is by JSON node equality,
        // independent of Map.of iteration order.
        return TestHost.JSON.valueToTree(Map.of("id", id, "label", P + label, "groupName", P + "groupname." + group, "chartType", chart));
    }

    private static StatisticsManager stats() {
        // Looked up by bean name as well as type.
        return host.bean("statisticsManager", StatisticsManager.class);
    }

    private static Map<String, String> tableRuns(long runId) {
        // Collectors.toMap throws on duplicate keys; the profile's table names are distinct, so
        // each maps to one table run.
        return host.bean(ProfilerRuntimePersistenceManager.class).getProfileRuntimeTableEntities(runId).stream().collect(
                Collectors.toMap(ProfileRuntimeToTableEntity::getTableName, ProfileRuntimeToTableEntity::getProfileTableRuntimeId));
    }

    /** A column statistic when a column is named, else a virtual-column or table one. */
    private static Statistics stat(String tableRun, String column, String label, String type, String field,
                                   Map<String, Object> results, long total) throws Exception {
        ColumnStatisticsEntity columnEntity = new ColumnStatisticsEntity();
        columnEntity.setColumnName(column);
        // With a column named, the entity is a column statistic. With no column,
        // RowLevelNullCountFrequency becomes a virtual-column statistic and every other type a
        // table statistic.
        StatisticsEntity entity = column != null ? columnEntity
                : type.equals("RowLevelNullCountFrequency") ? new VirtualColumnStatisticsEntity() : new TableStatisticsEntity();
        AggregationResultsImpl aggregation = new AggregationResultsImpl();
        aggregation.addResults(results);
        // These results and this total are what the resources later return as results and
        // totalRecordCount.
        aggregation.setTotalRecordCount(total);
        entity.setProfileTableRuntimeId(tableRun);
        entity.setStatisticsID(id(label));
        entity.setStatisticsName(P + label);
        entity.setRuleName(rule(label));
        entity.setAggregatorType(type);
        entity.setProfilingStoreFieldName(field);
        // The aggregation is stored serialized; reads must deserialize this JSON to serve results.
        entity.setStatisticsAsJSON(new ObjectMapper().writeValueAsString(aggregation));
        return entity;
    }

    /** Indexes the rows into the table run's index, strings as keywords. */
    private static void index(String tableRun, String[][] rows) throws Exception {
        // The client uses the table run's default index configuration, so documents go to the
        // index name the module derives for that run.
        ProfilingStoreClient store = host.bean(ProfilingDataStoreClientFactory.class).createESClient(ProfilingUtil.getDefaultIndexConfiguration(tableRun));
        String index = store.getIndexConfiguration().getIndexName();
        TransportClient client = store.getTransportClient();
        String[] names = {"Id", "City", "row_complete", "null_count"};
        Map<String, Object> keyword = Map.of("type", "keyword");
        // Every field is mapped as keyword so preview queries match whole strings such as "Paris"
        // or "false". Creating an index that already exists fails, so this runs once per table
        // run.
        client.admin().indices().prepareCreate(index).addMapping("_doc", Map.of("properties",
                Map.of(names[0], keyword, names[1], keyword, names[2], keyword, names[3], keyword))).get();
        // Immediate refresh makes the rows searchable as soon as the bulk call returns, before the
        // tests query them.
        BulkRequestBuilder bulk = client.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        for (String[] row : rows) {
            Map<String, Object> doc = new HashMap<>();
            for (int i = 0; i < names.length; i++) {
                // A null cell, like row 5's City, is put into the document as null.
                doc.put(names[i], row[i]);
            }
            bulk.add(client.prepareIndex(index, "_doc").setSource(doc));
        }
        // Setup fails if any single document failed to index.
        assertTrue(!bulk.get().hasFailures());
    }

}
