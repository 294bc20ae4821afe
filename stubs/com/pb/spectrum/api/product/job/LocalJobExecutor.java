package com.pb.spectrum.api.product.job;

/*
 * Stand-in for the host platform's API: the job executor. Started jobs stay running until the
 * host side reports them completed or failed (completeJob / failJob), or they are cancelled.
 */

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalJobExecutor implements ProductJobExecutor {

    private static final String RUNNING = "running";

    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<String, Map<String, String>> startedJobOptions = new LinkedHashMap<>();
    private long lastId;

    @Override
    public synchronized String startJob(String jobName, String jobTemplate, Map<String, String> options, String user, String comment) {
        String jobId = "job-" + ++lastId;
        jobs.put(jobId, new Job(jobName, jobTemplate, RUNNING, 0, null));
        startedJobOptions.put(jobId, Collections.unmodifiableMap(new HashMap<>(options)));
        return jobId;
    }

    @Override
    public synchronized boolean isComplete(String jobId) throws ProductJobExecutorException {
        // A started job whose state was deleted has ended.
        if (!jobs.containsKey(jobId) && startedJobOptions.containsKey(jobId)) {
            return true;
        }
        return !RUNNING.equals(getExecutionState(jobId).getStatus());
    }

    @Override
    public synchronized ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException {
        Job job = jobs.get(jobId);
        if (job == null) {
            throw new ProductJobExecutorException("Unknown job: " + jobId);
        }
        return job;
    }

    @Override
    public synchronized void deleteExecutionState(String jobId) throws ProductJobExecutorException {
        getExecutionState(jobId);
        jobs.remove(jobId);
    }

    @Override
    public synchronized void cancelJob(String jobId, String comment) throws ProductJobExecutorException {
        finish(jobId, "cancelled", null, comment);
    }

    /** Reports, as the dataflow engine would, that the running job has completed. */
    public synchronized void completeJob(String jobId, long recordsProcessed) throws ProductJobExecutorException {
        finish(jobId, "completed", recordsProcessed, null);
    }

    /** Reports, as the dataflow engine would, that the running job has failed. */
    public synchronized void failJob(String jobId, String comments) throws ProductJobExecutorException {
        finish(jobId, "failed", null, comments);
    }

    /** Job id -> the options each job was started with, in start order (deleted jobs included). */
    public synchronized Map<String, Map<String, String>> getStartedJobOptions() {
        return new LinkedHashMap<>(startedJobOptions);
    }

    /** Only a running job changes state; recordsProcessed null keeps its count. */
    private void finish(String jobId, String status, Long recordsProcessed, String comments) throws ProductJobExecutorException {
        Job job = (Job) getExecutionState(jobId);
        if (RUNNING.equals(job.status)) {
            long records = recordsProcessed == null ? job.recordsProcessed : recordsProcessed;
            jobs.put(jobId, new Job(job.name, job.template, status, records, comments));
        }
    }

    /** A job's state; never changed, replaced on each transition. */
    private static class Job implements ProductJobExecutionStatus {
        final String name;
        final String template;
        final String status;
        final long recordsProcessed;
        final String comments;

        Job(String name, String template, String status, long recordsProcessed, String comments) {
            this.name = name;
            this.template = template;
            this.status = status;
            this.recordsProcessed = recordsProcessed;
            this.comments = comments;
        }

        @Override
        public long getRecordsProcessed() {
            return recordsProcessed;
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public String getComments() {
            return comments;
        }
    }
}
