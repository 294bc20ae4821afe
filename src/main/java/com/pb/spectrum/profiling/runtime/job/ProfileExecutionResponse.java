/*
 * Plain data carrier for a profile status query: the run's ProfileRunStatus, a processed record
 * count, comments, and counts of running, queued and completed profiles. It has no logic, and each
 * field is set and read through its own accessor.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.profiling.runtime.ProfileRunStatus;

public class ProfileExecutionResponse {
    /**
     * Null until setProfileStatus is called, so readers of a freshly built response must allow for
     * a missing status.
     */
    private ProfileRunStatus profileStatus;
    /**
     * Defaults to 0 until set, as do the three int counts, so an unset response reads as zero
     * rather than failing.
     */
    private long recordsProcessed;
    private String comments;
    private int runningProfiles;
    private int queuedProfiles;
    private int completedProfiles;
    
    public int getCompletedProfiles() {
        return completedProfiles;
    }

    public void setCompletedProfiles(int completedProfiles) {
        this.completedProfiles = completedProfiles;
    }

    public ProfileRunStatus getProfileStatus() {
        return profileStatus;
    }
    
    public void setProfileStatus(ProfileRunStatus profileStatus) {
        this.profileStatus = profileStatus;
    }
    
    public long getRecordsProcessed() {
        return recordsProcessed;
    }
    
    public void setRecordsProcessed(long recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }
    
    public String getComments() {
        return comments;
    }
    
    public void setComments(String comments) {
        this.comments = comments;
    }
    
    public int getRunningProfiles() {
        return runningProfiles;
    }

    public void setRunningProfiles(int runningProfiles) {
        this.runningProfiles = runningProfiles;
    }

    public int getQueuedProfiles() {
        return queuedProfiles;
    }

    public void setQueuedProfiles(int queuedProfiles) {
        this.queuedProfiles = queuedProfiles;
    }
}
