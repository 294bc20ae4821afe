/*
 * Serializable event that carries a profile run id and a free-text comment, which
 * ProfilerCancelEventListener reads to cancel the jobs recorded for that run.
 */
package com.pb.spectrum.profiling.runtime.job;

import java.io.Serializable;

public class ProfileCancelEvent implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private long profileRunId;
    private String comment;
    
    public long getProfileRunId() {
        return profileRunId;
    }
    public void setProfileRunId(long profileRunId) {
        this.profileRunId = profileRunId;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
}
