/*
 * Deploys a model store for a profile and reports the connection and store names needed to read
 * it. Both initialize and every createAndDeployVDS call make sure a Model Store connection named
 * ProfilerInternalConnection exists, creating it when absent. createAndDeployVDS then picks the
 * configuration type and hands the ModelIntegrator either the data models' ModelInfo list, a
 * physical model configuration or an internal model configuration. The returned
 * SourceMetadataConfiguration pairs the fixed connection name with the deployed store name, and
 * failures are rethrown as ProfilerRuntimeException.
 */
package com.pb.spectrum.profiling.runtime.metadata;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.metadata.integration.api.model.InternalModelConfiguration;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.ModelProviderException;
import com.pb.spectrum.metadata.integration.api.model.PhysicalModelConfiguration;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;
import com.pb.spectrum.profiling.config.entities.ConnectionProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.DataModel;
import com.pb.spectrum.profiling.config.entities.ModelProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionConstants;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MetadataIntegrationManagerImpl implements MetadataIntegrationManager {
    /**
     * Used both for the existence check and for creation, and reported as the connection name of
     * every SourceMetadataConfiguration built here.
     */
    private static final String DEFAULT_CONNECTION_NAME = "ProfilerInternalConnection";
    private static final String DEFAULT_CONNECTION_FACTORY = "Platform.JdbcDataSourceResourceConnectionFactory";
    /**
     * Serves both as the type passed to listConnectionNames and as the type given to the created
     * connection.
     */
    private static final String DEFAULT_CONNECTION_TYPE = "Model Store";
    
    private ModelIntegrator modelIntegrator;
    private ResourceConnectionProvider resourceConnectionProvider;
    
    public void setModelIntegrator(ModelIntegrator modelIntegrator) {
        this.modelIntegrator = modelIntegrator;
    }

    
    public void setResourceConnectionProvider(ResourceConnectionProvider resourceConnectionProvider) {
        this.resourceConnectionProvider = resourceConnectionProvider;
    }


    /**
     * Needs the ResourceConnectionProvider set first; a failure to create the connection is thrown
     * from here.
     */
    public void initialize() throws ProfilerRuntimeException {
        createProfilerConnection();
    }

    @SuppressWarnings("unchecked")
    private void createProfilerConnection() throws ProfilerRuntimeException {
        // The unchecked cast relies on the provider returning the names as strings, which is what
        // the annotation suppresses.
        List<String> connectionNames = (List) resourceConnectionProvider.listConnectionNames(DEFAULT_CONNECTION_TYPE);
        
        // Creation happens only when the name is absent, so after one success later calls only
        // list names and return.
        if (!connectionNames.contains(DEFAULT_CONNECTION_NAME)) {
            Map<String, Serializable> options = new HashMap<String, Serializable>();
            // The new connection targets the model store named ProfilerModelStore.
            options.put(ProfilerExecutionConstants.PROFILER_READ_DB_MODELSTORE_NAME, "ProfilerModelStore");
            
            try {
                ResourceConnectionConfigurator connectionConfigurator = resourceConnectionProvider.getConfigurator();
                ResourceConnectionType type = new ResourceConnectionType(DEFAULT_CONNECTION_FACTORY, DEFAULT_CONNECTION_TYPE);
                connectionConfigurator.createConnection(type, DEFAULT_CONNECTION_NAME, false, options);
            } catch (ResourceConnectionException e) {
                // Wraps the connector failure so callers of initialize and createAndDeployVDS see
                // a single exception type.
                throw new ProfilerRuntimeException("Error occurred while auto-creating Profiler connection on Model store", e);
            }
        }
    }

    @Override
    public SourceMetadataConfiguration createAndDeployVDS(ProfileConfiguration profileConfiguration) throws ProfilerRuntimeException {
        try {
            // Runs again on each call so the connection exists before its name is handed back,
            // even if it was removed after initialize.
            createProfilerConnection();
            SourceMetadataConfiguration sourceMetadataConfiguration = new SourceMetadataConfiguration();
            sourceMetadataConfiguration.setConnectionName(DEFAULT_CONNECTION_NAME);
            String modelStoreName = null;
            // The type comes from ProfilerCommonUtil, not from instanceof, so each cast below
            // assumes that type matches the concrete class; a mismatch throws ClassCastException,
            // which the RuntimeException catch wraps.
            ProfileConfiguration.Type type = ProfilerCommonUtil.getTypeFromConfiguration(profileConfiguration);
            
            switch (type) {
            case Model:
                ModelProfileConfiguration modelProfileConfiguration = (ModelProfileConfiguration)profileConfiguration;
                List<ModelInfo> modelInfoList = new ArrayList<>();
                List<DataModel> dataModels = modelProfileConfiguration.getDataModels();
                // Each DataModel is mapped to its ModelInfo in list order; an empty list is still
                // sent to deployModelStore, while a null list throws NullPointerException, which
                // is wrapped below.
                modelInfoList.addAll(dataModels.stream().map(DataModel::getModelInfo).collect(Collectors.toList()));
                modelStoreName = modelIntegrator.deployModelStore(modelInfoList);
                break;
            case Connection:
                ConnectionProfileConfiguration connectionProfileConfiguration = (ConnectionProfileConfiguration)profileConfiguration;
                PhysicalModelConfiguration physicalModelConfiguration = connectionProfileConfiguration.createPhysicalModelConfiguration();
                modelStoreName = modelIntegrator.deployModelStore(physicalModelConfiguration);
                break;
            case File:
                InternalModelConfiguration internalModelConfiguration = ProfilerCommonUtil.prepareInternalModelConfiguration(profileConfiguration);
                modelStoreName = modelIntegrator.deployModelStore(internalModelConfiguration);
                break;
            // Any other type leaves modelStoreName null, so the result has a connection name but a
            // null instance name.
            default:
                break;
            }
            sourceMetadataConfiguration.setInstanceName(modelStoreName);
            return sourceMetadataConfiguration;
        } catch(ModelProviderException e){
            throw new ProfilerRuntimeException(e);
        } catch (RuntimeException e) {
            throw new ProfilerRuntimeException(String.format("Unable to run a profile: %s %s", profileConfiguration.getName(), e.getMessage()), e);
        }
    }
    
}
