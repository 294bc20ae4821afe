/*
 * Drives profile runs on the started module host from the base class. Helpers create profiles and
 * options over HTTP and start runs through runBehindLicence. The tests then act as the job engine
 * on the host's LocalJobExecutor: jobs() maps a run to the started jobs whose profile_table_run_id
 * option belongs to one of its table runs, and finish() indexes and completes a job. faulty()
 * wraps a host service in a dynamic proxy so chosen calls throw, and each test that swaps a
 * service puts the real one back in finally. Tests wait with await and with fixed sleeps that span
 * a pass of the execution controller.
 */
package com.pb.spectrum.profiling.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pb.spectrum.api.product.job.LocalJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.model.LocalModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.ModelProviderException;
import com.pb.spectrum.profiling.ModuleTest;
import com.pb.spectrum.profiling.TestHost;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManagerImpl;
import com.pb.spectrum.profiling.runtime.metadata.MetadataIntegrationManager;
import com.pb.spectrum.profiling.runtime.metadata.SourceMetadataConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.elasticsearch.client.IndicesAdminClient;
import org.junit.jupiter.api.Test;

/** Runs of a profile: over HTTP up to the licence check, behind it on the started beans. */
class ProfileRunTest extends ModuleTest {

    @Test
    void runOverHttpAnswersTheLicenceErrorAndCreatesNoRun() throws Exception {
        String profile = profile("licensed", "Customer");
        HttpResponse<String> response = host.send("POST", "/runtime/profile/run", "text/plain", profile);
        assertEquals(500, response.statusCode());
        assertEquals("No licence is installed for profiling", TestHost.JSON.readTree(response.body()).get("message").asText());
        // The licence refusal comes before any runtime entity is stored for the profile.
        assertTrue(persistence().getProfileEntities(profile).isEmpty());
    }

    @Test
    void completedJobsCompleteTheRunWithinMaxRunsAndStatusThenPurgeUndeployAndMail() throws Exception {
        // purgeIndexLimit 1 keeps indexes only for the latest run; maxRuns 1 allows one table job
        // at a time, so Orders must wait for Customer.
        options(1, 1);
        String profile = profile("completed", "Customer", "Orders");
        long first = run(profile);
        // Right after run() no job has started yet; table jobs are started later by the execution
        // controller.
        assertEquals("SUBMITTED", status(first));
        assertEquals(List.of("Customer", "Orders"), persistence().getProfileRuntimeTableEntities(first).stream().map(ProfileRuntimeToTableEntity::getTableName).sorted().collect(Collectors.toList()));
        await(() -> jobs(first).size() == 1 && "IN_PROGRESS".equals(status(first)));
        Thread.sleep(2600); // one more pass of the execution controller: maxRuns 1 keeps the second table queued
        assertEquals(1, jobs(first).size());
        // Counts are records 0, queued 1, running 1 and completed 0: one table runs while the
        // other waits for the single slot.
        assertStatus(first, "IN_PROGRESS", 0, 1, 1, 0);
        // The model store name is read from the job's options before the job ends, so the test can
        // later check that the finished run undeployed it.
        String store = executor().getStartedJobOptions().get(jobs(first).get(0)).get("modelstore");
        // Completing the first job frees the slot, which lets the queued table's job start as the
        // second entry of jobs().
        finish(jobs(first).get(0), 5);
        await(() -> jobs(first).size() == 2);
        finish(jobs(first).get(1), 7);
        await(() -> "COMPLETED".equals(status(first)) && jobs(first).stream().allMatch(ProfileRunTest::deleted));
        // 12 records is 5 + 7 from the two finished jobs, with both tables counted as completed
        // and none queued or running.
        assertStatus(first, "COMPLETED", 12, 0, 0, 2);
        // Undeploying the same store again throws, which shows the completed run already removed
        // it.
        assertThrows(ModelProviderException.class, () -> host.bean(LocalModelIntegrator.class).undeployModelStore(store));
        String mail = mail(first, "Profile completed executed successfully");
        assertTrue(mail.contains("Tables: 2\nRecords processed: 12\n"), mail);

        // maxRuns 2 lets both tables of the second run start together, and purgeIndexLimit 1 now
        // leaves only this run's indexes.
        options(1, 2);
        long second = run(profile);
        await(() -> jobs(second).size() == 2);
        for (String job : jobs(second)) {
            finish(job, 1);
        }
        await(() -> "COMPLETED".equals(status(second)) && jobs(second).stream().allMatch(ProfileRunTest::deleted));
        // purgeIndexLimit 1: the older run loses its indexes, the latest keeps them
        assertTrue(tableRuns(first).noneMatch(ProfileRunTest::indexExists));
        assertTrue(tableRuns(second).allMatch(ProfileRunTest::indexExists));
        // The entity's index flag follows the purge: false for the older run, true for the latest
        // one.
        assertFalse(entity(first).isIndexExist());
        assertTrue(entity(second).isIndexExist());
    }

    @Test
    void aFailedJobEndsTheRunInErrorCancelsItsOtherJobsAndMails() throws Exception {
        // With maxRuns 2 Customer and Orders start while Invoices stays queued.
        options(2, 2);
        long run = run(profile("failing", "Customer", "Orders", "Invoices"));
        await(() -> jobs(run).size() == 2);
        // The first started job is Customer's, because tables start in their order.
        executor().failJob(jobs(run).get(0), "disk full");
        // The poller deletes a job's state only once the job has ended; the other job was never reported.
        await(() -> "ERROR".equals(status(run)) && jobs(run).stream().allMatch(ProfileRunTest::deleted));
        assertEquals("Table Customer: disk full", entity(run).getComments()); // tables start in their order
        String mail = mail(run, "Profile failing execution failed");
        assertTrue(mail.contains("Error: Table Customer: disk full"), mail);
        Thread.sleep(2600); // one more controller pass: the queued third table is never started
        assertEquals(2, jobs(run).size());
    }

    @Test
    void aJobThatCannotStartIsRetriedWithoutTakingARunSlot() throws Exception {
        options(2, 1);
        // getAndDecrement returns 1 on the first startJob and then 0, -1 and so on, so only the
        // first start attempt is refused.
        AtomicInteger refusals = new AtomicInteger(1);
        manager().setProductJobExecutor(faulty(ProductJobExecutor.class, executor(), (method, args) -> {
            if (method.equals("startJob") && refusals.getAndDecrement() > 0) {
                throw new ProductJobExecutorException("No engine available");
            }
        }));
        try {
            long run = run(profile("retried", "Customer"));
            // A job still appears with maxRuns 1, so the refused attempt did not keep the only
            // slot.
            await(() -> jobs(run).size() == 1);
            // Cancelling ends the run so that no active run carries over into later tests.
            cancel(run);
            await(() -> "CANCELLED".equals(status(run)));
        } finally {
            // The real executor is restored even when an assertion fails, since later tests use
            // the same manager bean.
            manager().setProductJobExecutor(executor());
        }
    }

    @Test
    void aTableThatCannotBeSetUpEndsTheRunInErrorAndUndoesTheTablesBeforeIt() throws Exception {
        // One slot: Customer's job runs, Orders waits queued and Broken is being set up.
        options(2, 1);
        String profile = profile("broken", "Customer", "Orders", "Broken");
        // args[1] of createQuery is the table's EntityDefinition, and only the Broken table fails
        // after Customer's job has started.
        manager().setModelIntegrator(faulty(ModelIntegrator.class, host.bean(LocalModelIntegrator.class), (method, args) -> {
            if (method.equals("createQuery") && "Broken".equals(((EntityDefinition) args[1]).getEntityInfo().getEntityName())) {
                // once the first table's job has started: the second one waits for a free slot
                await(() -> persistence().getProfileEntities(profile).stream().anyMatch(run -> persistence()
                        .getProfileRuntimeTableEntities(run.getProfileRunId()).stream().anyMatch(table -> table.getJobId() != null)));
                throw new ModelProviderException("No table Broken");
            }
        }));
        try {
            // configureAndRunProfile is called on the test thread here, so the failure from the
            // Broken table reaches the test as a RuntimeException.
            ProfileConfiguration configuration = host.bean(ProfilerConfigurationManager.class).getProfileConfiguration(profile);
            SourceMetadataConfiguration store = host.bean(MetadataIntegrationManager.class).createAndDeployVDS(configuration);
            assertThrows(RuntimeException.class, () -> host.bean(ProfilerExecutionManager.class).configureAndRunProfile(store, configuration));
            // The run entity is stored despite the failure; it is the only run of this new
            // profile.
            long run = persistence().getProfileEntities(profile).get(0).getProfileRunId();
            assertEquals("ERROR", status(run));
            // The job already started for Customer is cancelled by the failed setup.
            assertEquals("cancelled", executor().getExecutionState(jobs(run).get(0)).getStatus());
            assertThrows(ModelProviderException.class, () -> host.bean(LocalModelIntegrator.class).undeployModelStore(store.getInstanceName()));
            // A new run that gets the only slot shows the broken run released it.
            long next = run(profile("after broken", "Customer"));
            await(() -> jobs(next).size() == 1);
            assertEquals(1, jobs(run).size()); // the queued Orders table was dropped
            cancel(next);
            await(() -> "CANCELLED".equals(status(next)));
        } finally {
            // The real model integrator is restored even when an assertion fails.
            manager().setModelIntegrator(host.bean(LocalModelIntegrator.class));
        }
    }

    @Test
    void aJobWhoseStateCannotBeReadEndsTheRunInErrorAndFreesItsSlot() throws Exception {
        options(2, 1);
        long lost = run(profile("lost", "Customer", "Orders"));
        await(() -> jobs(lost).size() == 1);
        // With the job's execution state gone, the poller can no longer read the job.
        executor().deleteExecutionState(jobs(lost).get(0));
        await(() -> "ERROR".equals(status(lost)));
        // With maxRuns 1 this run can start only because the lost run freed its slot.
        long next = run(profile("after lost", "Customer"));
        await(() -> jobs(next).size() == 1);
        assertEquals(1, jobs(lost).size()); // the queued Orders table was dropped
        cancel(next);
        await(() -> "CANCELLED".equals(status(next)));
    }

    @Test
    void aCompletedRunStaysCompletedWhenItsJobStateCannotBeDeleted() throws Exception {
        options(2, 2);
        AtomicInteger deletes = new AtomicInteger();
        // Every deleteExecutionState call throws; deletes counts the attempts so the test knows
        // when the poller has reached that step.
        manager().setProductJobExecutor(faulty(ProductJobExecutor.class, executor(), (method, args) -> {
            if (method.equals("deleteExecutionState")) {
                deletes.incrementAndGet();
                throw new ProductJobExecutorException("History unavailable");
            }
        }));
        try {
            long run = run(profile("kept", "Customer"));
            await(() -> jobs(run).size() == 1);
            finish(jobs(run).get(0), 3);
            // A delete is attempted only after the poller has seen the job end.
            await(() -> deletes.get() > 0);
            Thread.sleep(500); // the poller handles the refusal
            assertEquals("COMPLETED", status(run));
        } finally {
            manager().setProductJobExecutor(executor());
        }
    }

    @Test
    void aSecondRunIsRefusedWhileOneIsActive() throws Exception {
        // hold keeps the later runs from starting jobs, so the second run of the profile is tried
        // against a run that is still active.
        long hold = hold("twice hold");
        String profile = profile("twice", "Customer");
        long run = run(profile);
        // The profile's run is refused both right after submission and, below, once it is in
        // progress.
        assertRefused(profile);
        await(() -> "IN_PROGRESS".equals(status(run)));
        assertRefused(profile);
        // Both cancels leave no active run behind for later tests.
        cancel(run);
        cancel(hold);
    }

    @Test
    void cancelEndsAQueuedRunAtOnceAndARunningOneThroughItsJobs() throws Exception {
        // One slot: the first run's job takes it, so the second run stays queued.
        options(2, 1);
        long running = run(profile("running", "Customer"));
        await(() -> jobs(running).size() == 1);
        long queued = run(profile("queued", "Customer"));
        // A queued run is cancelled at once, so its status is checked without await.
        cancel(queued);
        assertEquals("CANCELLED", status(queued));

        cancel(running);
        // The running one ends only after its job is cancelled and the job state is deleted, so
        // both are awaited.
        await(() -> "CANCELLED".equals(status(running)) && deleted(jobs(running).get(0)));
        assertEquals("Table Customer: Profile run cancelled by admin", entity(running).getComments());
    }

    @Test
    void historyHasOneInfoPerRunOfTheGivenProfilesOrOfAll() throws Exception {
        // hold keeps each later run queued, so each cancel below ends it at once.
        long hold = hold("history hold");
        String one = profile("history one", "Customer");
        String two = profile("history two", "Customer");
        List<Long> runs = new ArrayList<>();
        // Profile one runs twice and profile two once; runs records the ids in order.
        for (String profile : List.of(one, one, two)) {
            runs.add(run(profile));
            cancel(runs.get(runs.size() - 1));
        }
        cancel(hold);
        assertEquals(runs.subList(0, 2), history("?profileConfigurationIds=" + one));
        assertEquals(runs, history("?profileConfigurationIds=" + one + "&profileConfigurationIds=" + two));
        // A null list asks the store for all runs; the history with no filter must match it in the
        // same order.
        List<Long> all = persistence().getProfileEntities((List<String>) null).stream().map(ProfileRuntimeEntity::getProfileRunId).collect(Collectors.toList());
        assertEquals(all, history(""));
        assertTrue(all.containsAll(runs) && all.contains(hold));
    }

    @Test
    void deleteHistoryRemovesTheRunsAndTheirIndexes() throws Exception {
        // hold keeps both runs queued, so they are cancelled before any job could create indexes.
        long hold = hold("deleted hold");
        String profile = profile("deleted", "Customer");
        long first = run(profile);
        cancel(first);
        long second = run(profile);
        cancel(second);
        cancel(hold);
        // The table runs of both runs get indexes here, so the delete has indexes to remove.
        List<String> tableRuns = Stream.concat(tableRuns(first), tableRuns(second)).collect(Collectors.toList());
        tableRuns.forEach(ProfileRunTest::createIndex);

        // The run ids are passed as a repeated query parameter.
        assertEquals(200, host.send("DELETE", "/runtime/profile/deleteHistory?profileRunIds=" + first + "&profileRunIds=" + second, null, null).statusCode());
        assertTrue(entity(first) == null && entity(second) == null);
        assertEquals(List.of(), history("?profileConfigurationIds=" + profile));
        assertTrue(tableRuns.stream().noneMatch(ProfileRunTest::indexExists));
    }

    @Test
    void aRestartLeavesUnfinishedRunsInError() throws Exception {
        // maxRuns 2 lets the first run start its job; the second run is checked while still
        // SUBMITTED.
        options(2, 2);
        long inProgress = run(profile("restarted", "Customer"));
        await(() -> "IN_PROGRESS".equals(status(inProgress)) && jobs(inProgress).size() == 1);
        long submitted = run(profile("restarted too", "Customer"));
        assertEquals("SUBMITTED", status(submitted));
        // The old executor is kept because the host and its beans are replaced below.
        LocalJobExecutor stopped = executor();
        String job = jobs(inProgress).get(0);
        // The new host starts over the same data folder and reads the runs the old module stored.
        host.close();
        host = new TestHost(data);
        assertEquals("ERROR", status(inProgress));
        assertEquals("ERROR", status(submitted));
        // The stopped module's poller waits no more for the job: its end deletes nothing.
        stopped.completeJob(job, 1);
        // After the pause the job state is still there with status completed, so nothing deleted
        // it.
        Thread.sleep(600);
        assertEquals("completed", stopped.getExecutionState(job).getStatus());
    }

    /** maxRuns 0, and a run that absorbs the one task a controller already waiting in take() starts: later runs stay queued. */
    private static long hold(String name) throws Exception {
        options(2, 0);
        return run(profile(name, "Customer"));
    }

    /**
     * Builds one Physical model CRM whose tables each have an integer Id column, for example
     * profile("x", "A", "B") sends two table objects joined by a comma, plus a Completeness rule
     * and enabled notification. The profileId comes from the create response.
     */
    private static String profile(String name, String... tables) throws Exception {
        String tablesJson = Stream.of(tables).map(table -> "{\"name\":\"" + table + "\",\"columns\":[{\"name\":\"Id\",\"type\":\"integer\"}]}")
                .collect(Collectors.joining(","));
        String json = "{\"name\":\"" + name + "\",\"dataModels\":[{\"modelInfo\":{\"name\":\"CRM\",\"type\":\"Physical\"},\"tables\":[" + tablesJson + "]}],"
                + "\"rules\":{\"Completeness\":{}},"
                + "\"notification\":{\"enable\":true,\"emailIds\":[\"ops@example.com\"]}}";
        HttpResponse<String> response = host.send("POST", "/configuration/profile/create?type=Model", "application/json", json);
        // The response body is the failure message when the create is not answered with 200.
        assertEquals(200, response.statusCode(), response.body());
        return TestHost.JSON.readTree(response.body()).get("profileId").asText();
    }

    /**
     * Any status below 300 counts as success for the options update.
     */
    private static void options(int purgeIndexLimit, int maxRuns) throws Exception {
        String json = "{\"purgeIndexLimit\":" + purgeIndexLimit + ",\"maxRuns\":" + maxRuns + "}";
        assertTrue(host.send("PUT", "/option", "application/json", json).statusCode() < 300);
    }

    /** The run behind the licence check, as ProfilerRuntimeManagerImpl.runProfile makes it. */
    private static long run(String profile) throws Exception {
        // The stored configuration is passed to runBehindLicence from the base class.
        ProfileConfiguration configuration = host.bean(ProfilerConfigurationManager.class).getProfileConfiguration(profile);
        return runBehindLicence(configuration);
    }

    private static void assertRefused(String profile) {
        // Only the end of the message is checked, and the full message is shown on failure.
        ProfilerRuntimeException refused = assertThrows(ProfilerRuntimeException.class, () -> run(profile));
        assertTrue(refused.getMessage().endsWith("is already in progress."), refused.getMessage());
    }

    private static void cancel(long run) throws Exception {
        // A cancel is expected to answer 204 with no body.
        assertEquals(204, host.send("POST", "/runtime/profile/cancel", "text/plain", Long.toString(run)).statusCode());
    }

    /**
     * The five values are compared as one list, so a failure shows all of them at once. records is
     * a long read with asLong and the counts are ints read with asInt, so the boxed types match
     * for equals.
     */
    private static void assertStatus(long run, String status, long records, int queued, int running, int completed) throws Exception {
        JsonNode r = host.get("/runtime/profile/status/" + run);
        assertEquals(List.of(status, records, queued, running, completed), List.of(r.get("profileStatus").asText(), r.get("recordsProcessed").asLong(),
                r.get("queuedProfiles").asInt(), r.get("runningProfiles").asInt(), r.get("completedProfiles").asInt()));
    }

    private static List<Long> history(String query) throws Exception {
        List<Long> runs = new ArrayList<>();
        // Each history entry holds its run under profileRuntimeEntity; ids keep the response
        // order.
        host.get("/runtime/profile/getHistory" + query).forEach(info -> runs.add(info.get("profileRuntimeEntity").get("profileRunId").asLong()));
        return runs;
    }

    private static ProfilerRuntimePersistenceManager persistence() {
        return host.bean(ProfilerRuntimePersistenceManager.class);
    }

    private static ProfileRuntimeEntity entity(long run) {
        // Returns null once the run is deleted, as the history deletion test checks.
        return persistence().getProfileRuntimeEntity(run);
    }

    private static String status(long run) {
        return entity(run).getStatus();
    }

    private static Stream<String> tableRuns(long run) {
        // Table run ids are what jobs carry as profile_table_run_id and what index names are built
        // from.
        return persistence().getProfileRuntimeTableEntities(run).stream().map(ProfileRuntimeToTableEntity::getProfileTableRuntimeId);
    }

    private static LocalJobExecutor executor() {
        return host.bean(LocalJobExecutor.class);
    }

    private static ProfilerExecutionManagerImpl manager() {
        // The implementation bean, whose setters let tests swap the job executor and the model
        // integrator.
        return host.bean(ProfilerExecutionManagerImpl.class);
    }

    /** The host's service behind its interface, each call passed on unless the fault throws first. */
    private static <T> T faulty(Class<T> type, T service, Fault fault) {
        // The proxy implements only the given interface. The fault is checked before each call is
        // forwarded, and InvocationTargetException is unwrapped so callers see the service's own
        // exception rather than the reflection wrapper.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            fault.check(method.getName(), args);
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /**
     * Receives the method name and raw arguments; returning normally lets the call through, while
     * throwing stands for the service failing.
     */
    private interface Fault {
        void check(String method, Object[] args) throws Exception;
    }

    /** The ids of the jobs started for the run's tables, in start order. */
    private static List<String> jobs(long run) {
        // The run's table run ids are collected once, so the filter does not query persistence for
        // each job.
        List<String> tableRuns = tableRuns(run).collect(Collectors.toList());
        return executor().getStartedJobOptions().entrySet().stream()
                .filter(job -> tableRuns.contains(job.getValue().get("profile_table_run_id"))).map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /** What the job would do: index the table run's rows, then report its record count. */
    private static void finish(String job, long records) throws Exception {
        // The index is created before the job is completed, so it already exists when the run's
        // completion is handled.
        createIndex(executor().getStartedJobOptions().get(job).get("profile_table_run_id"));
        executor().completeJob(job, records);
    }

    /**
     * A job counts as deleted when reading its execution state throws ProductJobExecutorException.
     */
    private static boolean deleted(String job) {
        try {
            executor().getExecutionState(job);
            return false;
        } catch (ProductJobExecutorException e) {
            return true;
        }
    }

    private static IndicesAdminClient indices(IndexConfiguration index) throws Exception {
        // The admin client comes from the client built for the index's configuration.
        return host.bean(ProfilingDataStoreClientFactory.class).createESClient(index).getTransportClient().admin().indices();
    }

    /** Creates the table run's index, as the job would. */
    private static void createIndex(String tableRun) {
        // The index name comes from the default index configuration for the table run id.
        IndexConfiguration index = ProfilingUtil.getDefaultIndexConfiguration(tableRun);
        call(() -> indices(index).prepareCreate(index.getIndexName()).get());
    }

    private static boolean indexExists(String tableRun) {
        IndexConfiguration index = ProfilingUtil.getDefaultIndexConfiguration(tableRun);
        // Checked exceptions from the client are rethrown unchecked through call.
        return call(() -> indices(index).prepareExists(index.getIndexName()).get().isExists());
    }

    /** The one outbox mail of the run with that subject, every placeholder filled. */
    private static String mail(long run, String subject) throws Exception {
        // The directory stream is closed by try-with-resources. A mail matches when its first line
        // is the subject and it has a Run line with this run's id, and exactly one mail must
        // match.
        try (Stream<Path> files = Files.list(data.resolve("outbox"))) {
            List<String> mails = files.map(file -> call(() -> Files.readString(file)))
                    .filter(text -> text.startsWith("Subject: " + subject + "\n") && text.contains("\nRun: " + run + "\n"))
                    .collect(Collectors.toList());
            assertEquals(1, mails.size(), "mails of run " + run);
            // Any remaining ${ means a template placeholder was left unfilled.
            assertFalse(mails.get(0).contains("${"), mails.get(0));
            return mails.get(0);
        }
    }

    /**
     * Rethrows checked exceptions as IllegalStateException so the callable can be used inside
     * lambdas and streams.
     */
    private static <T> T call(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
