package com.pb.spectrum.api.product.job;

import java.util.Map;

/*
 * Stand-in for the host platform's API: starts dataflow jobs and reports their state.
 */
public interface ProductJobExecutor {

    String startJob(String jobName, String jobTemplate, Map<String, String> options, String user, String comment)
            throws ProductJobExecutorException;

    boolean isComplete(String jobId) throws ProductJobExecutorException;

    ProductJobExecutionStatus getExecutionState(String jobId) throws ProductJobExecutorException;

    void deleteExecutionState(String jobId) throws ProductJobExecutorException;

    void cancelJob(String jobId, String comment) throws ProductJobExecutorException;
}
