package com.pb.spectrum.metadata.integration.api.model;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;

import java.util.List;
import java.util.Map;

/*
 * Stand-in for the host platform's API: deploys model stores and builds queries on them.
 */
public interface ModelIntegrator {

    Map<String, List<Field>> getSchema(InternalModelConfiguration configuration) throws ModelProviderException;

    String createQuery(String modelName, EntityDefinition entityDefinition, long limit) throws ModelProviderException;

    void undeployModelStore(String modelStoreName) throws ModelProviderException;

    String deployModelStore(List<ModelInfo> models) throws ModelProviderException;

    String deployModelStore(PhysicalModelConfiguration configuration) throws ModelProviderException;

    String deployModelStore(InternalModelConfiguration configuration) throws ModelProviderException;
}
