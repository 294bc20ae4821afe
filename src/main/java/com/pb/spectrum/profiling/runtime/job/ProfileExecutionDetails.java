/*
 * Mutable holder for one profile execution: its name, a thread-safe map from table keys to job id
 * strings, and a future that yields a Boolean status.
 */
package com.pb.spectrum.profiling.runtime.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

public class ProfileExecutionDetails {
    private String profileName;
    /**
     * ConcurrentHashMap rejects null keys and values, and the getter hands out this same instance,
     * so callers update it in place.
     */
    private Map<String, String> tableVsJobIdMap = new ConcurrentHashMap<>();
    private Future<Boolean> profileStatusFuture;
    
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    
    public Map<String, String> getTableVsJobIdMap() {
        return tableVsJobIdMap;
    }
    public Future<Boolean> getProfileStatusFuture() {
        return profileStatusFuture;
    }
    public void setProfileStatusFuture(Future<Boolean> profileStatusFuture) {
        this.profileStatusFuture = profileStatusFuture;
    }
}
