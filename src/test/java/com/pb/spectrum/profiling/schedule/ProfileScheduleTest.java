/*
 * Exercises the schedule REST resources through a TestHost. profile() creates a one-table profile
 * with TOP sampling, task() writes the schedule JSON, and add, update, listed and byName call the
 * endpoints. registered() asks ProductScheduleManager whether an id has a next fire time. Most
 * tests use the base class's host and fixed start times that are still ahead, so nextRun equals
 * the start. The firing tests start a few seconds ahead and wait for lastRun. The restart test
 * opens two hosts in turn over its own temp folder.
 */
package com.pb.spectrum.profiling.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.profiling.ModuleTest;
import com.pb.spectrum.profiling.TestHost;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The schedule resources on the started module; one host serves every test but the restart. */
class ProfileScheduleTest extends ModuleTest {

    /**
     * Start times in epoch milliseconds that the tests expect back as nextRun; DAY is 24 × 60 × 60
     * × 1000 = 86400000.
     */
    private static final long Y2030 = 1893456000000L;
    private static final long Y2031 = 1924992000000L;
    private static final long DAY = 86400000L;

    /**
     * Takes the host as a parameter so the restart test can use its own hosts.
     */
    private static String profile(TestHost host, String name) throws Exception {
        String json = "{\"name\":\"" + name + "\",\"dataModels\":[{\"modelInfo\":{\"name\":\"CRM\",\"type\":\"Physical\"},"
                + "\"tables\":[{\"name\":\"Customer\",\"columns\":[{\"name\":\"Id\",\"type\":\"integer\"}]}]}],"
                + "\"rules\":{\"Completeness\":{}},\"samplingConfiguration\":{\"type\":\"TOP\",\"configuration\":{\"count\":500}}}";
        HttpResponse<String> created = host.send("POST", "/configuration/profile/create?type=Model", "application/json", json);
        assertEquals(200, created.statusCode(), created.body());
        return TestHost.JSON.readTree(created.body()).get("profileId").asText();
    }

    /**
     * A negative start leaves out the schedule object entirely, for example task("p", "n", true,
     * -1, 0, 0) gives only profileId, scheduleName and enabled; the add test uses this for the
     * missing-schedule error.
     */
    private static String task(String profileId, String name, boolean enabled, long start, int repeat, long interval) {
        return "{\"profileId\":\"" + profileId + "\",\"scheduleName\":\"" + name + "\",\"enabled\":" + enabled
                + (start < 0 ? "" : ",\"schedule\":{\"startDate\":" + start + ",\"repeatCount\":" + repeat
                + ",\"repeatIntervalMillis\":" + interval + "}") + "}";
    }

    private static HttpResponse<String> add(TestHost host, String task) throws Exception {
        return host.send("POST", "/schedule/profile/add", "application/json", task);
    }

    private static String addOk(TestHost host, String task) throws Exception {
        HttpResponse<String> added = add(host, task);
        assertEquals(200, added.statusCode(), added.body());
        // The new schedule's id is read from the profileScheduleId field of the response.
        return TestHost.JSON.readTree(added.body()).get("profileScheduleId").asText();
    }

    private static void update(String id, String task) throws Exception {
        // Uses the shared host from the base class and expects 200.
        assertEquals(200, host.send("PUT", "/schedule/profile/" + id, "application/json", task).statusCode());
    }

    /** The listed schedules that pass the test. */
    private static List<JsonNode> listed(TestHost host, Predicate<JsonNode> test) throws Exception {
        // Keeps the listed schedules that pass the test in the order the list resource returns
        // them.
        List<JsonNode> found = new CopyOnWriteArrayList<>();
        host.get("/schedule/profile/fetchAll").forEach(s -> {
            if (test.test(s)) {
                found.add(s);
            }
        });
        return found;
    }

    private static JsonNode byName(TestHost host, String name) throws Exception {
        List<JsonNode> found = listed(host, s -> name.equals(s.path("scheduleName").asText()));
        // Exactly one match is required, so a duplicate name fails here.
        assertEquals(1, found.size(), name + " listed once");
        return found.get(0);
    }

    /**
     * Both a null next fire time and a ScheduleException count as not registered.
     */
    private static boolean registered(TestHost host, String id) {
        try {
            return host.bean(ProductScheduleManager.class).getNextFireTime(id) != null;
        } catch (ScheduleException e) {
            return false;
        }
    }

    @Test
    void addAnswersTheIdAndRefusesATaskWithoutScheduleOrWithAUsedName() throws Exception {
        String profileId = profile(host, "adds");
        String id = addOk(host, task(profileId, "add-daily", true, Y2030, -1, DAY));
        assertEquals(id, byName(host, "add-daily").get("profileScheduleId").asText());
        // Adding an enabled schedule registers it with the scheduler under the answered id.
        assertTrue(registered(host, id));

        // A negative start sends no schedule object, which is refused with 500 and leaves nothing
        // listed.
        HttpResponse<String> none = add(host, task(profileId, "add-none", false, -1, 0, 0));
        assertEquals(500, none.statusCode());
        assertEquals("Schedule cannot be null.", TestHost.JSON.readTree(none.body()).get("message").asText());
        assertTrue(listed(host, s -> "add-none".equals(s.path("scheduleName").asText())).isEmpty());
        // Reusing a name is refused, and the stored schedule keeps its Y2030 start, so the refused
        // add did not overwrite it.
        assertEquals(500, add(host, task(profileId, "add-daily", true, Y2031, 0, 0)).statusCode());
        assertEquals(Y2030, byName(host, "add-daily").at("/schedule/startDate").asLong());
    }

    @Test
    void listShowsTheProfileNameTheNextRunWhileRegisteredAndTheLastRun() throws Exception {
        String profileId = profile(host, "lists");
        addOk(host, task(profileId, "list-on", true, Y2030, -1, DAY));
        addOk(host, task(profileId, "list-off", false, Y2030, -1, DAY));

        JsonNode on = byName(host, "list-on");
        assertEquals("lists", on.get("profileName").asText());
        assertEquals(Y2030, on.get("nextRun").asLong());
        // lastRun is 0 because the schedule has not fired yet.
        assertEquals(0, on.get("lastRun").asLong());
        // A disabled schedule is not registered, so it has no next run.
        assertTrue(byName(host, "list-off").get("nextRun").isNull());
    }

    @Test
    void updateRenamesReRegistersAChangedScheduleAndDisablesAndEnables() throws Exception {
        String profileId = profile(host, "updates");
        String first = addOk(host, task(profileId, "upd-a", true, Y2030, -1, DAY));

        // Renaming alone keeps the id and drops the old name from the list.
        update(first, task(profileId, "upd-b", true, Y2030, -1, DAY));
        assertEquals(first, byName(host, "upd-b").get("profileScheduleId").asText());
        assertTrue(listed(host, s -> "upd-a".equals(s.path("scheduleName").asText())).isEmpty());

        // Changing the start and the interval gives a new id, and the old id is no longer
        // registered.
        update(first, task(profileId, "upd-b", true, Y2031, -1, 7 * DAY));
        JsonNode changed = byName(host, "upd-b");
        String second = changed.get("profileScheduleId").asText();
        assertNotEquals(first, second);
        assertFalse(registered(host, first));
        assertEquals(Y2031, changed.get("nextRun").asLong());

        // Disabling keeps the entry listed but leaves nextRun empty.
        update(second, task(profileId, "upd-b", false, Y2031, -1, 7 * DAY));
        JsonNode disabled = byName(host, "upd-b");
        assertFalse(disabled.get("enabled").asBoolean());
        assertTrue(disabled.get("nextRun").isNull());

        update(second, task(profileId, "upd-b", true, Y2031, -1, 7 * DAY));
        JsonNode enabled = byName(host, "upd-b");
        assertTrue(enabled.get("enabled").asBoolean());
        assertEquals(Y2031, enabled.get("nextRun").asLong());
        // The id listed after enabling again is registered with the scheduler.
        assertTrue(registered(host, enabled.get("profileScheduleId").asText()));
    }

    @Test
    void updateMovesTheScheduleToAnotherProfileAndAnswersAnErrorForAUsedName() throws Exception {
        String from = profile(host, "moved from");
        String to = profile(host, "moved to");
        String id = addOk(host, task(from, "move", true, Y2030, -1, DAY));
        addOk(host, task(from, "taken", true, Y2030, -1, DAY));

        update(id, task(to, "move", true, Y2030, -1, DAY));
        JsonNode moved = byName(host, "move");
        // Profile id and name are joined so that one assertion checks the move to the other
        // profile.
        assertEquals(to + " moved to", moved.get("profileId").asText() + " " + moved.get("profileName").asText());

        String movedId = moved.get("profileScheduleId").asText();
        // Renaming the moved schedule to a name already in use is refused with 500.
        HttpResponse<String> taken = host.send("PUT", "/schedule/profile/" + movedId, "application/json", task(to, "taken", true, Y2030, -1, DAY));
        assertEquals(500, taken.statusCode());
        assertEquals("A schedule already exists with name taken", TestHost.JSON.readTree(taken.body()).get("message").asText());
        // The refused update leaves the moved schedule under its id, and taken is still listed
        // once.
        assertEquals(movedId, byName(host, "move").get("profileScheduleId").asText());
        byName(host, "taken");
    }

    @Test
    void deleteRemovesTheScheduleFromTheListAndTheScheduler() throws Exception {
        String id = addOk(host, task(profile(host, "deletes"), "del", true, Y2030, -1, DAY));
        assertEquals(200, host.send("DELETE", "/schedule/profile/" + id, null, null).statusCode());
        assertTrue(listed(host, s -> id.equals(s.path("profileScheduleId").asText())).isEmpty());
        // The deleted id is gone from both the list and the scheduler.
        assertFalse(registered(host, id));
    }

    @Test
    void aFiringTriesTheRunLogsTheLicenceRefusalAndStampsTheLastRun() throws Exception {
        List<LogEvent> errors = new CopyOnWriteArrayList<>();
        // Only events from the schedule callback's logger are kept, copied with toImmutable
        // because Log4j may reuse mutable events.
        AbstractAppender appender = new AbstractAppender("schedule-test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                if (event.getLoggerName().equals(ProfileSchedulerCallback.class.getName())) {
                    errors.add(event.toImmutable());
                }
            }
        };
        appender.start();
        LoggerContext logs = LoggerContext.getContext(false);
        // The appender is attached to the root logger at ERROR level, and updateLoggers makes the
        // change take effect.
        logs.getConfiguration().getRootLogger().addAppender(appender, Level.ERROR, null);
        logs.updateLoggers();
        try {
            String profileId = profile(host, "fires");
            // Starting two seconds ahead leaves time to add the schedule before its first firing,
            // and it repeats every 3600000 ms, one hour.
            long start = System.currentTimeMillis() + 2000;
            addOk(host, task(profileId, "fire", true, start, -1, 3600000));
            await(() -> byName(host, "fire").get("lastRun").asLong() != 0);
            JsonNode fired = byName(host, "fire");
            assertTrue(fired.get("lastRun").asLong() >= start, fired.toString());
            // After one firing the next run is one interval later: start + 3600000.
            assertEquals(start + 3600000, fired.get("nextRun").asLong());
            assertEquals(1, errors.size());
            // The one logged error is the licence refusal thrown when the fired run was tried.
            assertEquals("No licence is installed for profiling", errors.get(0).getThrown().getMessage());
        } finally {
            // The appender is removed in finally so other tests' logs are not collected.
            logs.getConfiguration().getRootLogger().removeAppender("schedule-test");
            logs.updateLoggers();
        }
    }

    @Test
    void storedSchedulesAreRegisteredAgainWhenTheModuleStartsAndFire(@TempDir Path folder) throws Exception {
        String id;
        // Eight seconds ahead leaves time to close the first host and start the second before the
        // schedule fires.
        long start = System.currentTimeMillis() + 8000;
        try (TestHost first = new TestHost(folder)) {
            id = addOk(first, task(profile(first, "restarts"), "again", true, start, -1, 3600000));
        }
        try (TestHost second = new TestHost(folder)) {
            JsonNode again = byName(second, "again");
            String newId = again.get("profileScheduleId").asText();
            // Registering again at startup gives the stored schedule a new id.
            assertNotEquals(id, newId);
            assertTrue(registered(second, newId));
            // The schedule fires on the second host, and nextRun moves one interval past the
            // start.
            await(() -> byName(second, "again").get("lastRun").asLong() != 0);
            again = byName(second, "again");
            assertTrue(again.get("lastRun").asLong() >= start, again.toString());
            assertEquals(start + 3600000, again.get("nextRun").asLong());
        }
    }
}
