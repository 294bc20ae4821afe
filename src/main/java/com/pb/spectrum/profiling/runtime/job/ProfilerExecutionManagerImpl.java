/*
 * Runs a profile as one persisted run with a job per table. Each table gets a stored table entity
 * and a task on a shared queue. One controller thread starts queued tasks as jobs while the count
 * of running jobs stays below a limit read from the profiling options. A poller thread per run
 * tracks its jobs, stores record counts, and marks the run COMPLETED, ERROR or CANCELLED; it then
 * sends a notification, undeploys the model store and deletes job history. initialize must run
 * before any profile is started, since it loads the job template and starts the controller;
 * destroy stops both thread pools.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.metadata.model.EntityInfo;
import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.ModelProviderException;
import com.pb.spectrum.metadata.integration.api.model.PhysicalModelConfiguration;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;
import com.pb.spectrum.profiling.config.entities.ConnectionProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.FileProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ModelProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.Table;
import com.pb.spectrum.profiling.config.sampling.Sampler;
import com.pb.spectrum.profiling.config.sampling.SamplerFactory;
import com.pb.spectrum.profiling.notification.NotificationManager;
import com.pb.spectrum.profiling.options.ProfilerOptionManager;
import com.pb.spectrum.profiling.options.ProfilerOptionManagerImpl;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfileRunStatus;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.metadata.SourceMetadataConfiguration;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;

/**
 * Class responsible controls profile run execution for each table.
 *
 */
public class ProfilerExecutionManagerImpl implements ProfilerExecutionManager {

    private ProductJobExecutor productJobExecutor;

    /**
     * Serializes fields of any visibility and ignores getters and setters. It is used for the
     * stored profile configuration and for the rules and columns sent to each job.
     */
    private ObjectMapper objectMapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE).setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;

    private ProductSecurityManager productSecurityManager;

    private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;

    /**
     * Runs one ProfileStatusRunnable per submitted run. Each poller blocks in sleeps and waits, so
     * a cached pool lets all active runs be polled at the same time.
     */
    private ExecutorService profilerRunStatusExecutorService = Executors.newCachedThreadPool();

    /**
     * Holds the one ProfileExecutionController thread. It is the only place that takes tasks from
     * the queue and starts jobs.
     */
    private ExecutorService profileRunExecutorService = Executors.newSingleThreadExecutor();

    private ProfileExecutionController profileExecutionController = new ProfileExecutionController();

    private ModelIntegrator modelIntegrator;

    private Log log = LogFactory.getLog(getClass());

    private ProfilerOptionManager profilerOptionManager;

    private ProductEventManager productEventManager;

    private String profilerJobTemplate;

    /**
     * Unbounded FIFO of table jobs that have been set up but not yet started. Tasks of all runs
     * share it, and they are started in the order they were queued.
     */
    private LinkedBlockingQueue<ProfileExecutionTask> jobExecutionTasksQueue = new LinkedBlockingQueue<>();

    /**
     * Number of started jobs not yet counted as finished. It is raised only by the controller when
     * a job starts. It is lowered by a poller or by cleanup when a job completes, fails, is
     * cancelled or is abandoned.
     */
    private volatile AtomicInteger noOfProfilesRunning = new AtomicInteger(0);

    /**
     * Gets a permit from the controller each cycle it finds the running limit reached. Pollers
     * take permits with tryAcquire, which never waits.
     */
    private Semaphore executionControllerBlockingSemaphore = new Semaphore(1);

    /**
     * Milliseconds that the controller and each poller sleep between cycles.
     */
    private static final int SLEEP_TIME = 2000;

    /**
     * Keeps the controller loop going. It is cleared by destroy or when the controller thread is
     * interrupted.
     */
    private AtomicBoolean profileExecutionTasksPolling = new AtomicBoolean(true);

    /**
     * Holds the data flow options and table runtime id of a queued profiling job.
     */
    private class ProfileExecutionTask {

        private Map<String, String> dataFlowOptions;

        /**
         * For queued tasks, this is the id of the table entity that receives the job id once the
         * job starts. The removal probe puts a job id here, but equals never reads it.
         */
        private String tableRuntimeId;

        /**
         * Run id of the profile run. It is the only value equals compares.
         */
        private long profileRunId;

        ProfileExecutionTask(Map<String, String> dataFlowOptions, String tableRuntimeId, long profileRunId) {
            this.dataFlowOptions = dataFlowOptions;
            this.tableRuntimeId = tableRuntimeId;
            this.profileRunId = profileRunId;
        }

        /**
         * Two tasks are equal when they share a run id, whatever their table. So
         * queue.remove(probe) drops the first queued task of that run, not a particular table's
         * task.
         */
        @Override
        public boolean equals(Object obj) {
            ProfileExecutionTask profileExecutionTask = (ProfileExecutionTask) obj;
            return profileRunId == profileExecutionTask.profileRunId;
        }

        Map<String, String> getDataFlowOptions() {
            return dataFlowOptions;
        }

        String getTableRuntimeId() {
            return tableRuntimeId;
        }

        public long getProfileRunId() {
            return profileRunId;
        }
    }

    /**
     * Starts queued profiling jobs while fewer than the configured maximum are running.
     */
    @SecuredRunnable
    private class ProfileExecutionController implements Runnable {

        @Override
        public void run() {
            // Starts at the default and keeps the last value parsed. If the option is absent or
            // cannot be parsed, the previous limit still applies.
            int maxRuns = ProfilerOptionManagerImpl.MAX_RUNS_DEFAULT_VALUE;
            while (profileExecutionTasksPolling.get()) {
                try {
                    // Paces the loop, so at most one job is started every two seconds.
                    Thread.sleep(SLEEP_TIME);
                    // The limit is read again every cycle, so a changed option takes effect
                    // without a restart.
                    if (profilerOptionManager.getProfilingOptions().get(ProfilerOptionManagerImpl.MAX_RUNS) != null) {
                        try {
                            maxRuns = Integer.parseInt(profilerOptionManager.getProfilingOptions().get(ProfilerOptionManagerImpl.MAX_RUNS).toString());
                        } catch (Throwable e) {
                            log.error(e);
                        }
                    }
                    // Only this thread increments the counter, so checking it here and
                    // incrementing after startJob cannot push the count past maxRuns. Example:
                    // with maxRuns 3 and 2 running, one task is taken and started, giving 3; later
                    // cycles wait until a poller decrements the counter.
                    if (noOfProfilesRunning.get() < maxRuns) {
                        ProfileExecutionTask profileExecutionTask = null;
                        try {
                            // take() blocks the controller thread until a task is queued. If the
                            // job cannot be started, the task is appended again at the tail, so it
                            // is retried after any tasks queued behind it, and is not counted.
                            profileExecutionTask = jobExecutionTasksQueue.take();
                            String jobID = productJobExecutor.startJob(ProfilerExecutionConstants.PROFILER_JOB_NAME, profilerJobTemplate, profileExecutionTask.getDataFlowOptions(), null, null);
                            // Counted only after startJob returns, so a start that fails is never
                            // counted.
                            noOfProfilesRunning.incrementAndGet();
                            // Storing the job id is what lets pollers and getProfileStatus treat
                            // this table as started rather than queued.
                            profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileExecutionTask.getTableRuntimeId(), "jobId", jobID);
                        } catch (ProductJobExecutorException e) {
                            jobExecutionTasksQueue.add(profileExecutionTask);
                            log.error(e);
                        }
                    } else {
                        // At the limit, a permit is added and no task is taken this cycle.
                        executionControllerBlockingSemaphore.release();
                    }
                } catch (InterruptedException e) {
                    // Raised by sleep or take when destroy's shutdownNow interrupts the thread;
                    // clearing the flag ends the loop.
                    profileExecutionTasksPolling.set(false);
                } catch (Throwable e) {
                    // Any other failure is logged and the loop goes on, so one bad cycle does not
                    // stop job starting.
                    log.error(e);
                }
            }
        }
    }

    /**
     * Runs left SUBMITTED or IN_PROGRESS are set to ERROR, since no poller in this instance
     * follows them. Then the job template is loaded, and only after that is the controller
     * started, because every startJob call passes the template.
     */
    public void initialize() throws IOException {
        List<String> intermediateStatus = new ArrayList<>();
        intermediateStatus.add(ProfileRunStatus.SUBMITTED.name());
        intermediateStatus.add(ProfileRunStatus.IN_PROGRESS.name());
        List<ProfileRuntimeEntity> runtimeEntities = profilerRuntimePersistenceManager.getProfilesByStatus(intermediateStatus);
        if (runtimeEntities != null && runtimeEntities.size() > 0) {
            for (ProfileRuntimeEntity p : runtimeEntities) {
                profilerRuntimePersistenceManager.updateRuntimeEntity(p.getProfileRunId(), "status", ProfileRunStatus.ERROR.name());
            }
        }
        // The template is read through the thread's context class loader.
        try (InputStream profilerJobInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ProfilerJobInternal.df")) {
            profilerJobTemplate = getStreamContent(profilerJobInputStream);
        }
        // Submitting the controller more than once would start more than one starter thread on the
        // single-thread executor's queue; initialize is meant to be called once.
        profileRunExecutorService.submit(profileExecutionController);
    }

    /**
     * shutdownNow interrupts the controller and every poller. Interrupted pollers still run their
     * finally cleanup, but they skip waiting for jobs to complete.
     */
    public void destroy() {
        profileExecutionTasksPolling.set(false);
        profileRunExecutorService.shutdownNow();
        profilerRunStatusExecutorService.shutdownNow();
    }

    /**
     * Joins the lines with their line breaks dropped, so "a\nb" becomes "ab". Bytes are decoded
     * with the platform default charset.
     */
    private String getStreamContent(InputStream inputStream) throws IOException {
        StringBuilder content = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
        }
        return content.toString();
    }

    public void setProfilerOptionManager(ProfilerOptionManager profilerOptionManager) {
        this.profilerOptionManager = profilerOptionManager;
    }

    public void setModelIntegrator(ModelIntegrator modelIntegrator) {
        this.modelIntegrator = modelIntegrator;
    }

    public void setProfilingDataStoreClientFactory(ProfilingDataStoreClientFactory profilingDataStoreClientFactory) {
        this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    /**
     * Rejects the request if any earlier run of the same profile is stored as IN_PROGRESS,
     * SUBMITTED or QUEUED. Otherwise it stores a new SUBMITTED run, queues one job per table and
     * starts the run's poller. The returned run id is the stored sequence number used to query or
     * cancel the run.
     */
    @Override
    public long configureAndRunProfile(SourceMetadataConfiguration sourceMetadataConfiguration, ProfileConfiguration profileConfiguration) throws ProfilerRuntimeException {
        String profileName = profileConfiguration.getName();
        String profileId = profileConfiguration.getProfileId();
        List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager.getProfileEntities(profileId);
        for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
            if (ProfileRunStatus.IN_PROGRESS == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()) ||
                ProfileRunStatus.SUBMITTED == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()) ||
                ProfileRunStatus.QUEUED == ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()))
                throw new ProfilerRuntimeException("Profiling for profile name " + profileName + " is already in progress.");
        }
        try {
            // The run id comes from the persistence sequence, and the run row exists before any
            // table entity refers to it.
            ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.insertRuntimeEntity(createProfileRunTimeEntity(profileName, profileConfiguration,
                    productSecurityManager.getCurrentLoggedInUsername(), ProfileRunStatus.SUBMITTED, new Date(), profilerRuntimePersistenceManager.getNextSequenceNumber()));
            // A null sampler means no sampling; each table then uses the default row limit.
            Sampler sampler = SamplerFactory.getSamplerInstance(profileConfiguration.getSamplingConfiguration());
            long profileRunId = profileRuntimeEntity.getProfileRunId();
            ProfileConfiguration.Type profileType = ProfilerCommonUtil.getTypeFromConfiguration(profileConfiguration);
            // Each profile type passes different names on. Model uses the model name for both the
            // stored name and the query model. Connection uses the data source name and the
            // physical model's name. File uses the data source and the table's own name as the
            // query model.
            switch (profileType) {
                case Model:
                    ModelProfileConfiguration modelProfileConfiguration = (ModelProfileConfiguration) profileConfiguration;
                    modelProfileConfiguration.getDataModels().forEach(dataModel -> dataModel.getTables().forEach(table -> configureAndRunPerTableJob(sourceMetadataConfiguration,dataModel.getModelInfo().getName(), dataModel.getModelInfo().getName(),
                            table, profileConfiguration.getRules(), profileRunId, sampler)));
                    break;
                case Connection:
                    ConnectionProfileConfiguration connectionProfileConfiguration = (ConnectionProfileConfiguration) profileConfiguration;
                    PhysicalModelConfiguration connectionConfiguration = connectionProfileConfiguration.createPhysicalModelConfiguration();
                    connectionProfileConfiguration.getDataModels().forEach(dataModel -> dataModel.getTables().forEach(table -> configureAndRunPerTableJob(sourceMetadataConfiguration, connectionConfiguration.getDataSourceInfo()
                            .getDataSourceName(),connectionConfiguration.getModelName(), table, profileConfiguration.getRules(), profileRunId, sampler)));
                    break;
                case File:
                    FileProfileConfiguration fileProfileConfiguration = (FileProfileConfiguration) profileConfiguration;
                    fileProfileConfiguration.getDataModels().forEach(dataModel-> dataModel.getTables().forEach(table -> configureAndRunPerTableJob(sourceMetadataConfiguration, fileProfileConfiguration.getDataSource(), table.getName(), table, profileConfiguration.getRules(), profileRunId, sampler)));
                    break;
                // Other types queue no tables. Their poller then sees no table entities, finds
                // every job finished on its first cycle and marks the run COMPLETED.
                default:
                    break;
            }
            // Reached only if every table was set up. A failing table throws an unchecked
            // exception out of the forEach, so no poller is started for that run.
            checkCompletion(profileRunId, sourceMetadataConfiguration.getInstanceName(), profileConfiguration);
            return profileRunId;
        } catch (IOException e) {
            log.error("Unable to save profile runtime configuration", e);
            // Wraps the cause of the IOException, not the exception itself.
            throw new ProfilerRuntimeException(e.getCause());
        }
    }

    /**
     * Builds the run row from the given values and the profile configuration serialized to JSON,
     * using only fields. The configuration JSON may throw an IOException, which
     * configureAndRunProfile turns into a ProfilerRuntimeException.
     */
    private ProfileRuntimeEntity createProfileRunTimeEntity(String profileName, ProfileConfiguration profileConfiguration,
                                                            String currentLoggedInUsername, ProfileRunStatus profileRunStatus, Date date, long nextSequenceNumber) throws
            IOException {
        ProfileRuntimeEntity profileRuntimeEntity = new ProfileRuntimeEntity();
        profileRuntimeEntity.setProfileRunId(nextSequenceNumber);
        profileRuntimeEntity.setProfileName(profileName);
        profileRuntimeEntity.setProfileId(profileConfiguration.getProfileId());
        profileRuntimeEntity.setStartTime(date.getTime());
        profileRuntimeEntity.setSubmittedByUserId(currentLoggedInUsername);
        profileRuntimeEntity.setStatus(profileRunStatus.name());
        profileRuntimeEntity.setType(ProfilerCommonUtil.getTypeFromConfiguration(profileConfiguration));
        String profileConfigurationAsString = objectMapper.writeValueAsString(profileConfiguration);
        profileRuntimeEntity.setProfileConfigurationAsJSON(profileConfigurationAsString);
        return profileRuntimeEntity;
    }

    /**
     * Hands the run to its own poller. The model store name passed is the instance name that the
     * poller undeploys when the run ends.
     */
    private void checkCompletion(long profileRunId, String modelStoreName, ProfileConfiguration profileConfiguration) {
        ProfileStatusRunnable profileStatusRunnable = new ProfileStatusRunnable(profileRunId, profileConfiguration.getName(),modelStoreName,profileConfiguration);
        profilerRunStatusExecutorService.submit(profileStatusRunnable);
    }

    /**
     * Combines the stored run status with live job counts. Records processed is the sum of the
     * last counts the poller stored. For runs that are not CANCELLED or ERROR, each table is
     * classed as queued (no job id), completed, or running (everything else).
     */
    @Override
    public ProfileExecutionResponse getProfileStatus(long profileRunId) throws ProfilerRuntimeException{
        ProfileExecutionResponse profileExecutionResponse = new ProfileExecutionResponse();
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        long totalRecordsProcessed = getTotalRecordsProcessed(profileRunId);
        profileExecutionResponse.setRecordsProcessed(totalRecordsProcessed);
        profileExecutionResponse.setProfileStatus(ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()));
        profileExecutionResponse.setComments(profileRuntimeEntity.getComments());
        // Cancelled and failed runs report the stored status with zero job counts.
        if (profileExecutionResponse.getProfileStatus() != ProfileRunStatus.CANCELLED && profileExecutionResponse.getProfileStatus() != ProfileRunStatus.ERROR) {
            List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
            int queuedJobs = 0;
            int completedJobs = 0;
            for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                if (profileRuntimeToTableEntity.getJobId() == null) {
                    queuedJobs++;
                } else {
                    try {
                        // A job whose state cannot be read counts as neither queued nor completed,
                        // so it is reported as running.
                        if (productJobExecutor.isComplete(profileRuntimeToTableEntity.getJobId())) {
                            completedJobs++;
                        }
                    } catch (ProductJobExecutorException e) {
                        //ignore
                    }
                }
            }
            // The table list is fetched a second time here. Example: 5 tables, 2 without job ids,
            // 1 complete gives 5 − (2 + 1) = 2 running.
            int runningProfile = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId).size() - (queuedJobs + completedJobs);
            profileExecutionResponse.setQueuedProfiles(queuedJobs);
            profileExecutionResponse.setCompletedProfiles(completedJobs);
            profileExecutionResponse.setRunningProfiles(runningProfile);
            // No job running or done means nothing has started yet. Example: 3 tables all waiting
            // gives 0 running and 0 completed, so a stored SUBMITTED run reports QUEUED.
            if (runningProfile == 0 && completedJobs == 0) {
                profileExecutionResponse.setProfileStatus(ProfileRunStatus.QUEUED);
            }
        }
        return profileExecutionResponse;
    }

    /**
     * Only a run in which no job has started yet is cancelled here, by marking it CANCELLED and
     * dropping its tasks. Its poller then sees a table without a job id in a CANCELLED run and
     * stops. For every run a ProfileCancelEvent is dispatched as well.
     */
    @Override
    public void cancelProfileRun(long profileRunId, String comment) throws ProfilerRuntimeException {
        ProfileExecutionResponse profileExecutionResponse = getProfileStatus(profileRunId);
        if (profileExecutionResponse.getProfileStatus() == ProfileRunStatus.QUEUED) {
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.CANCELLED.name());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "completedTime", new Date().getTime());
            // Drops up to one queued task per table entity, which covers every task of the run.
            removeCancelledOrFailedProfilingTasksFromQueue(profileRunId, profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId));
        }
        ProfileCancelEvent profileCancelEvent = new ProfileCancelEvent();
        profileCancelEvent.setProfileRunId(profileRunId);
        profileCancelEvent.setComment(comment);
        try {
            productEventManager.dispatch(profileCancelEvent);
        } catch (IOException e) {
            throw new ProfilerRuntimeException(e);
        }
    }

    /**
     * Stores a table entity, builds the job options (connection, model store, rules, columns,
     * table run id, row limit and SQL query) and queues the task. The task is started later by the
     * controller; this method never starts a job itself.
     */
    private void configureAndRunPerTableJob(SourceMetadataConfiguration sourceMetadataConfiguration, String dataSourceName,
                                            String modelName, Table table, Map<String, Map<String, Object>> rules, long profileRunId, Sampler sampler)
            throws RuntimeException {
        try {
            ProfileRuntimeToTableEntity profileRuntimeToTableEntity = new ProfileRuntimeToTableEntity();
            profileRuntimeToTableEntity.setTableName(table.getName());
            // The name passed as dataSourceName is what gets stored as the table entity's model
            // name.
            profileRuntimeToTableEntity.setModelName(dataSourceName);
            profileRuntimeToTableEntity.setProfileRunId(profileRunId);
            // The insert returns the stored entity, whose generated table run id keys the task and
            // the job options.
            profileRuntimeToTableEntity = profilerRuntimePersistenceManager.insertRuntimeToTableEntity(profileRuntimeToTableEntity);
            Map<String, String> dataFlowOptions = new HashMap<>();
            dataFlowOptions.put(ProfilerExecutionConstants.PROFILER_CONNECTION_NAME, sourceMetadataConfiguration.getConnectionName());
            dataFlowOptions.put(ProfilerExecutionConstants.PROFILER_READ_DB_MODELSTORE_NAME, sourceMetadataConfiguration.getInstanceName());
            // Rules and columns go to the job as JSON strings, because the options map holds only
            // strings.
            String rulesAsJSON = objectMapper.writeValueAsString(rules);
            dataFlowOptions.put(ProfilerExecutionConstants.PROFILER_STAGE_RULES, rulesAsJSON);
            String internalFields = objectMapper.writeValueAsString(table.getColumns());
            dataFlowOptions.put(ProfilerExecutionConstants.PROFILER_DATA_FLOW_FIELDS, internalFields);
            dataFlowOptions.put(ProfilerExecutionConstants.PROFILER_TABLE_RUN_ID_KEY, profileRuntimeToTableEntity.getProfileTableRuntimeId());
            // The sampler's count replaces the default. Example: an Integer 1000 sampling count
            // becomes 1000L and is passed as "1000".
            long limit = ProfilerExecutionConstants.DEFAULT_LIMIT;
            if(null != sampler){
                limit = ((Number) sampler.getConfig(ProfilerExecutionConstants.SAMPLING_COUNT_KEY)).longValue();
            }
            dataFlowOptions.put(ProfilerExecutionConstants.MAX_ROWS, String.valueOf(limit));
            EntityDefinition entityDefinition = new EntityDefinition();
            entityDefinition.setColumnNames(table.getColumns().stream().map(Field::getName).collect(Collectors.toList()));
            EntityInfo entityInfo = new EntityInfo();
            entityInfo.setEntityName(table.getName());
            entityInfo.setEntityProperties(new HashMap<>());
            entityDefinition.setEntityInfo(entityInfo);
            // The query selects the table's column names from the model named modelName; 0L is
            // passed as the limit argument of createQuery.
            String sqlStatement = modelIntegrator.createQuery(modelName, entityDefinition, 0L);
            dataFlowOptions.put(ProfilerExecutionConstants.SQL_STATEMENT_KEY, sqlStatement);
            ProfileExecutionTask profileExecutionTask = new ProfileExecutionTask(dataFlowOptions, profileRuntimeToTableEntity.getProfileTableRuntimeId(), profileRunId);
            // Queued last, so a failure in any earlier step leaves no task in the queue for this
            // table.
            jobExecutionTasksQueue.add(profileExecutionTask);
        } catch (IOException | ModelProviderException e) {
            log.error("Some issue occurred in setting up job for table " + table.getName(), e);
            // The whole run is marked ERROR with the message, and an unchecked exception is
            // thrown. This stops the surrounding forEach, so later tables of the run are not
            // configured. As no poller is started for the run, the tables already set up are
            // taken from the queue, their started jobs cancelled and no longer counted, and the
            // model store is undeployed here.
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.ERROR.name());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "comments", e.getMessage());
            List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
            removeCancelledOrFailedProfilingTasksFromQueue(profileRunId, profileRuntimeToTableEntities);
            for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                if (profileRuntimeToTableEntity.getJobId() != null) {
                    try {
                        productJobExecutor.cancelJob(profileRuntimeToTableEntity.getJobId(), "Cancelling profiling job as a table of the profile could not be set up.");
                    } catch (ProductJobExecutorException cancelException) {
                        log.error(cancelException);
                    }
                    // The counter is lowered even when cancelJob fails, because the job is no
                    // longer followed by any poller.
                    noOfProfilesRunning.decrementAndGet();
                }
            }
            try {
                modelIntegrator.undeployModelStore(sourceMetadataConfiguration.getInstanceName());
            } catch (ModelProviderException undeployException) {
                log.error(String.format("Error occured in undeploying mode store %s", sourceMetadataConfiguration.getInstanceName()), undeployException);
            }
            // Wrapped unchecked because the caller runs this inside forEach lambdas, which cannot
            // throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls the job states of a profile run until it completes, fails or is cancelled, then cleans up.
     */
    @SecuredRunnable
    private class ProfileStatusRunnable implements Runnable {

        private String profileName;
        private ProfileConfiguration profileConfiguration;
        private long profileRunId;
        private String modelStoreName;
        /**
         * Set to false when the poller is interrupted, so cleanup in finally skips waiting for
         * jobs to complete.
         */
        private boolean statusPolling = true;

        ProfileStatusRunnable(long profileRunId, String profileName, String modelStoreName, ProfileConfiguration profileConfiguration) {
            this.profileName = profileName;
            this.profileConfiguration = profileConfiguration;
            this.profileRunId = profileRunId;
            this.modelStoreName = modelStoreName;
        }

        @Override
        public void run() {
            // Job ids already subtracted from the running counter. It lives across cycles so that
            // each job is decremented exactly once here or in the error paths.
            Set<String> completedJobsSet = new HashSet<String>();
            try {
                while(statusPolling) {
                    boolean allFinished = true;
                    // Becomes false when a job failed or was cancelled, or when a table without a
                    // job belongs to a cancelled run; the poller then returns at once.
                    boolean status = true;
                    Thread.sleep(SLEEP_TIME);
                    // Re-read every cycle, so job ids stored by the controller since the last
                    // cycle are seen.
                    List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
                    for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                        if (profileRuntimeToTableEntity.getJobId() != null) {
                            ProductJobExecutionStatus productJobExecutionStatus = productJobExecutor.getExecutionState(profileRuntimeToTableEntity.getJobId());
                            long recordsProcessed = productJobExecutionStatus.getRecordsProcessed();
                            profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId(), "recordsProcessed", recordsProcessed);
                            // A failed or cancelled job ends the run here. handleJobStatus has
                            // already marked the run, dropped its tasks and deleted its stores.
                            status = handleJobStatus(profileRunId, profileRuntimeToTableEntity.getTableName(), productJobExecutionStatus, profileRuntimeToTableEntities, completedJobsSet);
                            if (status) {
                                // Asked separately, because a status other than failed or
                                // cancelled does not mean the job is done.
                                if (!productJobExecutor.isComplete(profileRuntimeToTableEntity.getJobId())) {
                                    allFinished = false;
                                } else {
                                    // State is read again once the job is complete, so the stored
                                    // count is the final one.
                                    productJobExecutionStatus = productJobExecutor.getExecutionState(profileRuntimeToTableEntity.getJobId());
                                    recordsProcessed = productJobExecutionStatus.getRecordsProcessed();
                                    profilerRuntimePersistenceManager.updateRuntimeToTableEntity(profileRuntimeToTableEntity.getProfileTableRuntimeId(), "recordsProcessed", recordsProcessed);
                                    // A job stays complete on later cycles, so the set keeps it
                                    // from lowering the counter again.
                                    if (!completedJobsSet.contains(profileRuntimeToTableEntity.getJobId())) {
                                        noOfProfilesRunning.decrementAndGet();
                                        completedJobsSet.add(profileRuntimeToTableEntity.getJobId());
                                    }
                                    // Takes a permit if one is there, without waiting.
                                    executionControllerBlockingSemaphore.tryAcquire();
                                }
                            } else {
                                break;
                            }
                        } else {
                            // A table without a job id is still queued, so the run cannot be
                            // finished yet.
                            allFinished = false;
                            ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
                            // Only a cancelled run stops polling for a queued table. Otherwise the
                            // next table is checked.
                            if (!profileRuntimeEntity.getStatus().equals(ProfileRunStatus.CANCELLED.name())) {
                                continue;
                            }
                            status = false;
                            break;
                        }
                    }
                    if (!status) {
                        return;
                    }
                    // True only when every table has a job id and every job is complete. A run
                    // with no tables is complete at once.
                    if (allFinished) {
                        profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "completedTime", new Date().getTime());
                        profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.COMPLETED.name());
                        // Set before the purge, so deleteOldestProfileIndex counts this run among
                        // those having an index.
                        profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "indexExist", true);
                        postProfileRunOperations(profileConfiguration, profileRunId);
                        return;
                    }
                    // Written every cycle the run is not yet finished, so a SUBMITTED run becomes
                    // IN_PROGRESS on the first cycle.
                    profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.IN_PROGRESS.name());
                }
            } catch (ProductJobExecutorException e) {
                log.error("Error occured in getting profile jobs status for profile name " + profileName, e);
                profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.ERROR.name());
                // As on a failed job, the run's queued tasks are dropped and its unfinished jobs
                // are no longer counted.
                List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
                removeCancelledOrFailedProfilingTasksFromQueue(profileRunId, profileRuntimeToTableEntities);
                for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                    // Jobs already counted as complete are skipped, so no job lowers the counter
                    // twice.
                    if (profileRuntimeToTableEntity.getJobId() != null && !completedJobsSet.contains(profileRuntimeToTableEntity.getJobId())) {
                        noOfProfilesRunning.decrementAndGet();
                    }
                }
            } catch (InterruptedException e) {
                // Leaving the loop on interrupt still runs the finally block.
                statusPolling = false;
            } finally {
                // Takes one more permit, if any, as the poller ends.
                executionControllerBlockingSemaphore.tryAcquire();
                ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
                // Fail notifications go out only for runs ending CANCELLED or ERROR. A completed
                // run was already sent a success notification in postProfileRunOperations.
                if (profileRuntimeEntity != null && (StringUtils.equals(profileRuntimeEntity.getStatus(), ProfileRunStatus.CANCELLED.name()) || StringUtils.equals(profileRuntimeEntity.getStatus(), ProfileRunStatus.ERROR.name()))) {
                    long recordsProcessed = getTotalRecordsProcessed(profileRuntimeEntity.getProfileRunId());
                    String errorMessage = profileRuntimeEntity.getComments();
                    NotificationManager.sendProfileRunFailNotification(profileConfiguration, profileRuntimeEntity, recordsProcessed, errorMessage);
                }
                // Runs on every exit, success or failure, so the model store of the run is always
                // released here.
                try {
                    modelIntegrator.undeployModelStore(modelStoreName);
                } catch (ModelProviderException e) {
                    log.error(String.format("Error occured in undeploying mode store %s while running profile %s", modelStoreName, profileName), e);
                }
                List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
                for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                    try {
                        // After an interrupt (the service stops) the jobs are not waited for.
                        if (profileRuntimeToTableEntity.getJobId() != null && statusPolling) {
                            // Waits in 200 ms steps until the job is complete. Deleting its
                            // execution state before that point would lose the state of a job
                            // still running, for example one just cancelled.
                            while (!productJobExecutor.isComplete(profileRuntimeToTableEntity.getJobId())) {
                                Thread.sleep(200);
                            }
                            productJobExecutor.deleteExecutionState(profileRuntimeToTableEntity.getJobId());
                        }
                    } catch (ProductJobExecutorException e) {
                        log.error(String.format("Error occurred while deleting profile job execution history for profile %s", profileName), e);
                        // A completed run keeps its status.
                        if (profileRuntimeEntity != null && !StringUtils.equals(profileRuntimeEntity.getStatus(), ProfileRunStatus.COMPLETED.name())) {
                            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.ERROR.name());
                        }
                    } catch (InterruptedException e) {
                        statusPolling = false;
                    }
                }
            }
        }
    }

    /**
     * The purge runs before the success notification, so older index stores are removed first.
     */
    private void postProfileRunOperations(ProfileConfiguration profileConfiguration, long profileRunId) {
        deleteOldestProfileIndex(profileConfiguration.getProfileId());
        sendProfileRunSuccessNotification(profileConfiguration, profileRunId);
    }

    private void sendProfileRunSuccessNotification(ProfileConfiguration profileConfiguration, long profileRunId) {
        ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
        long totalRecordsProcessed = getTotalRecordsProcessed(profileRunId);
        NotificationManager.sendProfileRunSuccessNotification(profileConfiguration, profileRuntimeEntity, totalRecordsProcessed);
    }

    /**
     * Sums the last counts stored per table. Example: tables with 100 and 250 records give 350.
     */
    private long getTotalRecordsProcessed(long profileRunId) {
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRunId);
        long totalRecordsProcessed = 0;
        for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
            totalRecordsProcessed += profileRuntimeToTableEntity.getRecordsProcessed();
        }
        return totalRecordsProcessed;
    }

    /**
     * Counts the profile's runs that still have an index. When that count exceeds the configured
     * threshold, it asks persistence for the old runs having an index given that threshold and
     * deletes their stores.
     */
    private void deleteOldestProfileIndex(String profileConfigurationId) {
        List<ProfileRuntimeEntity> entities = profilerRuntimePersistenceManager.getProfileEntities(profileConfigurationId);
        int size = getSizeOfIndexedProfileEntities(entities);
        int threshold = getConfiguredThreshold();
        // A negative threshold turns purging off. With the default of 0, any run with an index
        // makes the size exceed it, so the purge query is made after every completion.
        if (threshold >= 0 && size > threshold) {
            List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager.getOldProfileEntitiesHavingIndex(profileConfigurationId, threshold);
            if (profileRuntimeEntities != null && profileRuntimeEntities.size() > 0) {
                for (ProfileRuntimeEntity entity : profileRuntimeEntities) {
                    deleteProfileRunStores(entity.getProfileRunId());
                }
            }
        }
    }

    /**
     * Deletes the search index of each table of the run, when it exists. The run's indexExist flag
     * is cleared only if no table raised a ProfilingException, so a partial failure leaves the run
     * counted as indexed and open to another purge.
     */
    @Override
    public void deleteProfileRunStores(long profileRuntimeEntityId) {
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileRuntimeEntityId);
        if (profileRuntimeToTableEntities != null && profileRuntimeToTableEntities.size() > 0) {
            boolean deleted = true;
            for (ProfileRuntimeToTableEntity tableEntity : profileRuntimeToTableEntities) {
                // Each table's index is found from its table run id.
                IndexConfiguration indexConfiguration = ProfilingUtil.getDefaultIndexConfiguration(tableEntity.getProfileTableRuntimeId());
                try {
                    ProfilingStoreClient profilingStoreClient = profilingDataStoreClientFactory.createESClient(indexConfiguration);
                    IndicesExistsResponse response = profilingStoreClient.getTransportClient().admin().indices().prepareExists(indexConfiguration.getIndexName()).get();
                    if (response.isExists()) {
                        profilingStoreClient.deleteIndex();
                    }
                } catch (ProfilingException e) {
                    deleted = false;
                }
            }
            if (deleted) {
                profilerRuntimePersistenceManager.updateRuntimeEntity(profileRuntimeEntityId, "indexExist", false);
            }
        }
    }

    /**
     * Returns 0 when the options map, the option or the option manager is unavailable.
     */
    private int getConfiguredThreshold() {
        int threshold = 0;
        try {
            Map optionsMap = profilerOptionManager.getProfilingOptions();
            if (optionsMap != null && optionsMap.get(ProfilerOptionManagerImpl.PURGE_INDEX_OPTION) != null) {
                threshold = Integer.parseInt(optionsMap.get(ProfilerOptionManagerImpl.PURGE_INDEX_OPTION).toString());
            }
        } catch (ProfilingException e) {
            e.printStackTrace();
        }
        return threshold;
    }

    /**
     * Returns 0 for a null or empty list.
     */
    private int getSizeOfIndexedProfileEntities(List<ProfileRuntimeEntity> entities) {
        int size = 0;
        if (entities != null && entities.size() > 0) {
            for (ProfileRuntimeEntity entity : entities) {
                if (entity.isIndexExist()) {
                    size++;
                }
            }
        }
        return size;
    }

    /**
     * Returns false and closes the run when a job is "failed" or "cancelled". On "failed" it
     * cancels every other started job not yet finished, the failed one included. On "cancelled" it
     * only lowers the counter. Both cases drop the run's queued tasks, store the status with a
     * "Table <name>: " comment and the completion time, and delete the run's index stores. Any
     * other status returns true.
     */
    private boolean handleJobStatus(long profileRunId, String tableName, ProductJobExecutionStatus productJobExecutionStatus, List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities, Set<String> finishedJobs) throws ProductJobExecutorException {
        if ("failed".equals(productJobExecutionStatus.getStatus())) {
            removeCancelledOrFailedProfilingTasksFromQueue(profileRunId, profileRuntimeToTableEntities);
            for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                // A cancelJob failure throws out of this loop. The rest of the jobs are then
                // handled by the poller's ProductJobExecutorException path.
                if (profileRuntimeToTableEntity.getJobId() != null && !finishedJobs.contains(profileRuntimeToTableEntity.getJobId())) {
                    productJobExecutor.cancelJob(profileRuntimeToTableEntity.getJobId(), "Cancelling profiling job as one of the jobs for profile failed.");
                    noOfProfilesRunning.decrementAndGet();
                }
            }
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.ERROR.name());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "comments", "Table " + tableName + ": " + productJobExecutionStatus.getComments());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "completedTime", new Date().getTime());
            deleteProfileRunStores(profileRunId);
            return false;
        } else if ("cancelled".equals(productJobExecutionStatus.getStatus())) {
            removeCancelledOrFailedProfilingTasksFromQueue(profileRunId, profileRuntimeToTableEntities);
            for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
                if (profileRuntimeToTableEntity.getJobId() != null && !finishedJobs.contains(profileRuntimeToTableEntity.getJobId())) {
                    noOfProfilesRunning.decrementAndGet();
                }
            }
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "status", ProfileRunStatus.CANCELLED.name());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "comments", "Table " + tableName + ": " + productJobExecutionStatus.getComments());
            profilerRuntimePersistenceManager.updateRuntimeEntity(profileRunId, "completedTime", new Date().getTime());
            deleteProfileRunStores(profileRunId);
            return false;
        }
        return true;
    }

    /**
     * Removes queued tasks of the run. Example: 4 table entities with 1 job started give 4 remove
     * calls; the 3 queued tasks are removed and the fourth call finds none.
     */
    void removeCancelledOrFailedProfilingTasksFromQueue(long profileRunId, List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities) {
        for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
            // A probe that matches any queued task of this run, because equals compares only the
            // run id.
            ProfileExecutionTask profileExecutionTask = new ProfileExecutionTask(null, profileRuntimeToTableEntity.getJobId(), profileRunId);
            jobExecutionTasksQueue.remove(profileExecutionTask);
        }
    }
}
