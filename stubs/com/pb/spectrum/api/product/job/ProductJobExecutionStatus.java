package com.pb.spectrum.api.product.job;

/*
 * Stand-in for the host platform's API: the state of a started job.
 */
public interface ProductJobExecutionStatus {

    long getRecordsProcessed();

    /**
     * "running", "completed", "failed" or "cancelled".
     */
    String getStatus();

    String getComments();
}
