/*
 * Drives the profile configuration REST resources of the started module end to end: create, read,
 * list, update, delete, infos, permissions, rules and options. Profiles are created over HTTP
 * through create. Runs, by contrast, are written straight through the runtime persistence manager
 * bean, so a test can pick each run's status, start time and record counts. The host started by
 * ModuleTest is shared by every test in the class, and a duplicate profile name is refused, so
 * each test uses its own names.
 */
package com.pb.spectrum.profiling.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.api.security.LocalSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.ModuleTest;
import com.pb.spectrum.profiling.TestHost;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.persistence.ProfilerConfigurationPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileConfigurationEndToEndTest extends ModuleTest {

    /**
     * This content type is sent only when there is a body. The send helper passes null otherwise.
     */
    private static final String JSON = "application/json";
    private static final String PROFILE = "/configuration/profile/";

    /** The README's example profile of a model's table, under the given name. */
    private static String modelProfile(String name) {
        // One physical model "CRM" with table Customer (columns Id and City), two rules, TOP
        // sampling of 500, and notification. Other tests compare these fields one by one and
        // replace literal text such as "500" and "\"Uniqueness\": {}", so editing this text can
        // break them.
        return "{\"name\": \"" + name + "\",\n"
                + " \"dataModels\": [{\"modelInfo\": {\"name\": \"CRM\", \"type\": \"Physical\"},\n"
                + "   \"tables\": [{\"name\": \"Customer\", \"columns\": [{\"name\": \"Id\", \"type\": \"integer\"}, {\"name\": \"City\", \"type\": \"string\"}]}]}],\n"
                + " \"rules\": {\"Completeness\": {}, \"Uniqueness\": {}},\n"
                + " \"samplingConfiguration\": {\"type\": \"TOP\", \"configuration\": {\"count\": 500}},\n"
                + " \"notification\": {\"enable\": true, \"emailIds\": [\"ops@example.com\"]}}";
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return host.send(method, path, body == null ? null : JSON, body);
    }

    private static String create(String type, String body) throws Exception {
        // The configuration type travels as a query parameter. The name in the body must not
        // already be in use, or the assertion on status 200 fails.
        HttpResponse<String> response = send("POST", PROFILE + "create?type=" + type, body);
        assertEquals(200, response.statusCode(), response.body());
        JsonNode answer = TestHost.JSON.readTree(response.body());
        // The answer is an object with exactly one field, profileId.
        assertEquals(1, answer.size());
        return answer.get("profileId").asText();
    }

    /** Stores a run of the profile as the execution manager does, with one table entry per record count. */
    private static long run(String profileId, String status, long startTime, long... records) throws Exception {
        ProfilerRuntimePersistenceManager runs = host.bean(ProfilerRuntimePersistenceManager.class);
        ProfileRuntimeEntity run = new ProfileRuntimeEntity();
        // Each call takes the next number from the manager's sequence, so two runs of one profile
        // never share an id.
        run.setProfileRunId(runs.getNextSequenceNumber());
        run.setProfileId(profileId);
        run.setProfileName("run of " + profileId);
        run.setStatus(status);
        run.setStartTime(startTime);
        run.setType(ProfileConfiguration.Type.Model);
        // The run keeps a copy of the configuration JSON as it was stored when the run was
        // written.
        run.setProfileConfigurationAsJSON(host.bean(ProfilerConfigurationPersistenceManager.class).getProfile(profileId).getProfileDetails());
        runs.insertRuntimeEntity(run);
        // One table entry per count. For example, run(id, "ERROR", 2000L, 10L, 32L) stores two
        // Customer entries. A call with no counts stores none, so the trailing 1L in
        // run(completed, "COMPLETED", 1L) is only the start time.
        for (long count : records) {
            ProfileRuntimeToTableEntity table = new ProfileRuntimeToTableEntity();
            table.setProfileRunId(run.getProfileRunId());
            table.setModelName("CRM");
            table.setTableName("Customer");
            table.setRecordsProcessed(count);
            runs.insertRuntimeToTableEntity(table);
        }
        return run.getProfileRunId();
    }

    private static List<String> names(JsonNode list, String field) {
        List<String> names = new ArrayList<>();
        // at takes a JSON Pointer. The pointer "" selects the element itself, which lets names
        // read an array of plain strings.
        list.forEach(element -> names.add(element.at(field).asText()));
        return names;
    }

    @Test
    void createAnswersTheIdAndRefusesASecondProfileOfTheSameName() throws Exception {
        String profileId = create("Model", modelProfile("created"));
        assertEquals("created", host.get(PROFILE + profileId).get("name").asText());

        HttpResponse<String> second = send("POST", PROFILE + "create?type=Model", modelProfile("created"));
        // A duplicate name is answered with status 500, and the message is in the body.
        assertEquals(500, second.statusCode());
        assertTrue(second.body().contains("A profile configuration already exists with name created"), second.body());
    }

    @Test
    void aFileProfileTakesItsTablesFromTheFilesHeaderLines() throws Exception {
        // The customers file uses ';' and has a data row, while the orders file has only a header
        // and uses ','. The expected columns are each header split by that file's own delimiter.
        Path customers = Files.writeString(data.resolve("customers.csv"), "Id;Name;City\n1;Ann;Paris\n");
        Path orders = Files.writeString(data.resolve("orders.csv"), "Order,Customer\n");
        // writeValueAsString quotes and escapes the path, so backslashes in a temporary path still
        // give valid JSON.
        String files = "{\"customers\": {\"path\": " + TestHost.JSON.writeValueAsString(customers.toString()) + ", \"delimiter\": \";\"},"
                + " \"orders\": {\"path\": " + TestHost.JSON.writeValueAsString(orders.toString()) + ", \"delimiter\": \",\"}}";
        // The client's table list is not kept. The stored tables are rebuilt from the files named
        // in fileNameToOptions.
        String profileId = create("File", "{\"name\": \"files\", \"dataModels\": [{\"fileNameToOptions\": " + files
                + ", \"tables\": [{\"name\": \"sent by the client\"}]}]}");

        JsonNode profile = host.get(PROFILE + profileId);
        JsonNode tables = profile.at("/dataModels/0/tables");
        assertEquals(List.of("customers", "orders"), names(tables, "/name"));
        assertEquals(List.of("Id", "Name", "City"), names(tables.get(0).get("columns"), "/name"));
        assertEquals(List.of("Order", "Customer"), names(tables.get(1).get("columns"), "/name"));
        // For file profiles the data source is the file count, and cntTables counts one table per
        // file.
        assertEquals("2 File(s)", profile.get("dataSource").asText());
        assertEquals(2, profile.get("cntTables").asInt());

        // The files of every model make the schema, so each of two models lists both.
        String split = files.replaceFirst(", (\"orders\")", "}}, {\"fileNameToOptions\": {$1");
        JsonNode twoModels = host.get(PROFILE + create("File", "{\"name\": \"two file models\", \"dataModels\": [{\"fileNameToOptions\": " + split + "}]}"));
        assertEquals(List.of("customers", "orders"), names(twoModels.at("/dataModels/0/tables"), "/name"));
        assertEquals(List.of("customers", "orders"), names(twoModels.at("/dataModels/1/tables"), "/name"));
    }

    @Test
    void readAndListGiveTheStoredConfiguration() throws Exception {
        String profileId = create("Model", modelProfile("customers"));

        JsonNode profile = host.get(PROFILE + profileId);
        JsonNode sent = TestHost.JSON.readTree(modelProfile("customers"));
        // Each of these fields reads back exactly as sent, compared as JSON trees.
        for (String field : List.of("name", "dataModels", "rules", "samplingConfiguration", "notification")) {
            assertEquals(sent.get(field), profile.get(field), field);
        }
        assertEquals(profileId, profile.get("profileId").asText());
        // For a model profile, the data source is the model's name, its type is the model type,
        // and cntTables counts that model's tables.
        assertEquals("CRM", profile.get("dataSource").asText());
        assertEquals("Physical", profile.get("dataSourceType").asText());
        assertEquals(1, profile.get("cntTables").asInt());

        JsonNode all = host.get(PROFILE + "list/all");
        // The listed entry matches the single read, compared as JSON text inside the list's text.
        assertTrue(all.toString().contains(profile.toString()), all.toString());

        // A model profile without models has no data source type.
        String empty = create("Model", "{\"name\": \"no models\"}");
        // Without models there is no model type to report, so the field is left out rather than
        // set to null.
        assertFalse(host.get(PROFILE + empty).has("dataSourceType"));
        assertTrue(host.get(PROFILE + "list/all").findValuesAsText("profileId").contains(empty));
    }

    @Test
    void updateStoresTheChangedConfigurationAndType() throws Exception {
        String profileId = create("Model", modelProfile("to update"));
        String changed = modelProfile("updated").replace("\"Uniqueness\": {}", "\"Pattern\": {\"min\": 2}")
                .replace("500", "20").replaceFirst("\\{", "{\"profileId\": \"" + profileId + "\", ");
        assertEquals(200, send("PUT", PROFILE + "update?type=Model", changed).statusCode());
        JsonNode profile = host.get(PROFILE + profileId);
        assertEquals("updated", profile.get("name").asText());
        assertEquals(TestHost.JSON.readTree("{\"Completeness\": {}, \"Pattern\": {\"min\": 2}}"), profile.get("rules"));
        assertEquals(20, profile.at("/samplingConfiguration/configuration/count").asInt());
        create("Model", modelProfile("taken"));
        // Renaming onto a name another profile already holds is refused with 500, and the stored
        // name stays "updated".
        HttpResponse<String> taken = send("PUT", PROFILE + "update?type=Model", changed.replace("\"updated\"", "\"taken\""));
        assertEquals(500, taken.statusCode());
        assertTrue(taken.body().contains("A profile configuration already exists with name taken"), taken.body());
        assertEquals("updated", host.get(PROFILE + profileId).get("name").asText());

        // A Connection model gives its data source through dataSourceInfo, which the read then
        // reports as dataSource and dataSourceType.
        String connection = "{\"profileId\": \"" + profileId + "\", \"name\": \"updated\", \"dataModels\": [{\"dataSourceInfo\":"
                + " {\"dataSourceName\": \"crm-db\", \"dataSourceType\": \"JDBC\"}, \"tables\": [{\"name\": \"Orders\", \"columns\": []}]}]}";
        assertEquals(200, send("PUT", PROFILE + "update?type=Connection", connection).statusCode());
        // The type does not appear in the read JSON, so it is checked on the stored configuration.
        assertEquals(ProfileConfiguration.Type.Connection, host.bean(ProfilerConfigurationPersistenceManager.class).getProfile(profileId).getType());
        profile = host.get(PROFILE + profileId);
        assertEquals("crm-db", profile.get("dataSource").asText());
        assertEquals("JDBC", profile.get("dataSourceType").asText());
    }

    @Test
    void deleteRemovesTheProfileUnlessARunIsUnderWay() throws Exception {
        String idle = create("Model", modelProfile("idle"));
        String completed = create("Model", modelProfile("completed"));
        // A profile whose only run is COMPLETED can be deleted. Reading it afterwards answers 500,
        // and it drops out of the list.
        run(completed, "COMPLETED", 1L);
        for (String id : List.of(idle, completed)) {
            assertEquals(200, send("DELETE", PROFILE + id, null).statusCode());
            assertEquals(500, send("GET", PROFILE + id, null).statusCode());
            assertFalse(host.get(PROFILE + "list/all").findValuesAsText("profileId").contains(id));
        }
        // For each busy status, a second run with start time 2 follows a completed one. The delete
        // still answers 200, yet the profile is still readable afterwards.
        for (String status : List.of("SUBMITTED", "QUEUED", "IN_PROGRESS")) {
            String busy = create("Model", modelProfile("busy " + status));
            run(busy, "COMPLETED", 1L);
            run(busy, status, 2L);
            assertEquals(200, send("DELETE", PROFILE + busy, null).statusCode());
            assertEquals("busy " + status, host.get(PROFILE + busy).get("name").asText());
        }
    }

    @Test
    void infosGiveTheLatestRunWithItsRecordsOrTheConfigurationAlone() throws Exception {
        String profileId = create("Model", modelProfile("with runs"));
        // The older run starts at 1000 with one table of 7 records. The latest starts at 2000 with
        // ERROR status and two tables of 10 and 32 records.
        long older = run(profileId, "COMPLETED", 1000L, 7L);
        long latest = run(profileId, "ERROR", 2000L, 10L, 32L);
        String without = create("Model", modelProfile("without runs"));

        JsonNode info = host.get(PROFILE + "info/" + profileId);
        // The info reports the run with the later start and larger id, even though its status is
        // ERROR.
        assertEquals(latest, info.at("/profileRuntimeEntity/profileRunId").asLong());
        assertEquals("ERROR", info.at("/profileRuntimeEntity/status").asText());
        // Only the reported run's tables are summed: 10 + 32 = 42. The older run's 7 records are
        // not included.
        assertEquals(42, info.get("cntRecords").asLong());
        assertEquals("with runs", info.at("/profileConfiguration/name").asText());

        info = host.get(PROFILE + "info/" + profileId + "/" + older);
        assertEquals(older, info.at("/profileRuntimeEntity/profileRunId").asLong());
        assertEquals(7, info.get("cntRecords").asLong());
        // An id 1000 above the latest run is not used by this profile, so the info holds the
        // configuration alone.
        info = host.get(PROFILE + "info/" + profileId + "/" + (latest + 1000));
        assertFalse(info.has("profileRuntimeEntity"));
        assertEquals("with runs", info.at("/profileConfiguration/name").asText());

        info = host.get(PROFILE + "info/" + without);
        assertFalse(info.has("profileRuntimeEntity"));
        assertEquals(without, info.at("/profileConfiguration/profileId").asText());
        assertEquals("without runs", info.at("/profileConfiguration/name").asText());

        // The list holds one info per profile, and a profile with runs shows the same latest run
        // and count as the single info.
        JsonNode all = host.get(PROFILE + "list/info/all");
        assertTrue(names(all, "/profileConfiguration/name").containsAll(List.of("with runs", "without runs")));
        for (JsonNode each : all) {
            if (each.at("/profileConfiguration/name").asText().equals("with runs")) {
                assertEquals(latest, each.at("/profileRuntimeEntity/profileRunId").asLong());
                assertEquals(42, each.get("cntRecords").asLong());
            }
        }
    }

    @Test
    void permissionsDecideWhatIsReadListedAndDeleted() throws Exception {
        String hidden = create("Model", modelProfile("hidden"));
        String guarded = create("Model", modelProfile("guarded"));
        LocalSecurityManager security = host.bean(LocalSecurityManager.class);
        // Permissions are denied by profile name, one permission per profile.
        security.deny("hidden", ProductSecurityPermission.READ);
        security.deny("guarded", ProductSecurityPermission.DELETE);

        // A denied read answers 500, and the profile is left out of both list resources.
        assertEquals(500, send("GET", PROFILE + hidden, null).statusCode());
        assertFalse(host.get(PROFILE + "list/all").findValuesAsText("profileId").contains(hidden));
        assertFalse(names(host.get(PROFILE + "list/info/all"), "/profileConfiguration/name").contains("hidden"));
        // A denied delete answers 500, and the profile stays readable.
        assertEquals(500, send("DELETE", PROFILE + guarded, null).statusCode());
        assertEquals("guarded", host.get(PROFILE + guarded).get("name").asText());
    }

    @Test
    void theRulesAreTheShippedOnes() throws Exception {
        // The expected names and "name: description" pairs come from the shipped file, in its
        // order.
        JsonNode shipped = TestHost.JSON.readTree(getClass().getResourceAsStream("/profiling-rules.json"));
        List<String> ruleNames = names(shipped, "/name");
        List<String> infos = new ArrayList<>();
        shipped.forEach(rule -> infos.add(rule.get("name").asText() + ": " + rule.get("description").asText()));
        // Both paths of each pair must serve the same list, matched against the shipped file.
        for (String path : List.of(PROFILE + "listRules", "/configuration/rule/list")) {
            assertEquals(ruleNames, names(host.get(path), ""), path);
        }
        for (String path : List.of(PROFILE + "listRulesInfo", "/configuration/rule/list/info")) {
            List<String> served = new ArrayList<>();
            host.get(path).forEach(rule -> served.add(rule.get("name").asText() + ": " + rule.get("description").asText()));
            assertEquals(infos, served, path);
        }
    }

    @Test
    void optionsAreReplacedAndKeptAcrossARestart(@TempDir Path options) throws Exception {
        try (TestHost first = new TestHost(options)) {
            // The PUT replaces both values, and the next GET answers them exactly.
            assertEquals(200, first.send("PUT", "/option", JSON, "{\"purgeIndexLimit\":3,\"maxRuns\":2}").statusCode());
            assertEquals(TestHost.JSON.readTree("{\"purgeIndexLimit\":3,\"maxRuns\":2}"), first.get("/option"));
        }
        // A second host started on the same folder reads the values stored by the first, so the
        // options persist in the data folder.
        try (TestHost second = new TestHost(options)) {
            assertEquals(TestHost.JSON.readTree("{\"purgeIndexLimit\":3,\"maxRuns\":2}"), second.get("/option"));
        }
    }
}
