/*
 * Contract with one method that deploys the metadata a profile configuration needs and returns how
 * to reach it.
 */
package com.pb.spectrum.profiling.runtime.metadata;

import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

public interface MetadataIntegrationManager {
    SourceMetadataConfiguration createAndDeployVDS(ProfileConfiguration configuration) throws ProfilerRuntimeException ;

}
