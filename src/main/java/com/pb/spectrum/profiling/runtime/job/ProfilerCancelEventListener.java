/*
 * Cancels every job tied to a profile run when a ProfileCancelEvent is published. initialize
 * registers this listener with the event manager for that event class and destroy unregisters it,
 * so the three setters must run before initialize. On each event the run's table entities are
 * loaded by run id and each non-null job id is passed, with the event's comment, to the job
 * executor.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

import java.io.Serializable;
import java.util.List;

public class ProfilerCancelEventListener implements ProductEventListener {
    
    private ProductEventManager productEventManager;
    private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
    private ProductJobExecutor productJobExecutor;
    
    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
        this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
    }

    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

    public void initialize() {
        productEventManager.registerListener(ProfileCancelEvent.class, this);
    }

    public void destroy() {
        productEventManager.unregisterListener(ProfileCancelEvent.class, this);
    }

    @Override
    public void handleEvent(Serializable event) throws Exception {
        // Any other event type would throw ClassCastException here; this relies on initialize
        // registering only for ProfileCancelEvent.
        ProfileCancelEvent profileCancelEvent = (ProfileCancelEvent)event;
        List<ProfileRuntimeToTableEntity> profileRuntimeEntityList = profilerRuntimePersistenceManager.getProfileRuntimeTableEntities(profileCancelEvent.getProfileRunId());
        try {
            for(ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeEntityList) {
                // Entities without a job id are skipped rather than passed to cancelJob.
                if(profileRuntimeToTableEntity.getJobId() != null) {
                    productJobExecutor.cancelJob(profileRuntimeToTableEntity.getJobId(), profileCancelEvent.getComment());
                }
            }
        } catch (ProductJobExecutorException e) {
            throw new ProfilerRuntimeException(e);
        }
    }
}
