package com.pb.spectrum.metadata.integration.api.model;

/*
 * Stand-in for the host platform's API: the model integrator. Keeps deployed model stores by
 * generated name, renders entity queries and reads flat-file headers.
 */

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.entity.EntityDefinition;
import com.pb.spectrum.metadata.integration.api.model.info.ModelInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LocalModelIntegrator implements ModelIntegrator {

    /** Model store name -> what it was deployed from (the model list or the configuration). */
    private final Map<String, Object> modelStores = new ConcurrentHashMap<>();
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Map<String, List<Field>> getSchema(InternalModelConfiguration configuration) throws ModelProviderException {
        Map<String, List<Field>> schema = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Serializable>> source : configuration.getSourceNameToOptions().entrySet()) {
            String path = String.valueOf(source.getValue().getOrDefault("path", source.getKey()));
            String delimiter = String.valueOf(source.getValue().getOrDefault("delimiter", ","));
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
                String header = reader.readLine();
                if (header == null) {
                    throw new ModelProviderException("No header line in " + path);
                }
                List<Field> fields = new ArrayList<>();
                for (String name : header.split(Pattern.quote(delimiter), -1)) {
                    fields.add(new Field(name.trim(), "string"));
                }
                schema.put(source.getKey(), fields);
            } catch (IOException e) {
                throw new ModelProviderException("Cannot read " + path, e);
            }
        }
        return schema;
    }

    @Override
    public String createQuery(String modelName, EntityDefinition entityDefinition, long limit) {
        String columns = entityDefinition.getColumnNames().stream().map(LocalModelIntegrator::quote).collect(Collectors.joining(", "));
        return "SELECT " + columns + " FROM " + quote(modelName) + "." + quote(entityDefinition.getEntityInfo().getEntityName())
                + (limit > 0 ? " LIMIT " + limit : "");
    }

    @Override
    public void undeployModelStore(String modelStoreName) throws ModelProviderException {
        if (modelStoreName == null || modelStores.remove(modelStoreName) == null) {
            throw new ModelProviderException("No model store named " + modelStoreName);
        }
    }

    @Override
    public String deployModelStore(List<ModelInfo> models) {
        return deploy(new ArrayList<>(models));
    }

    @Override
    public String deployModelStore(PhysicalModelConfiguration configuration) {
        return deploy(configuration);
    }

    @Override
    public String deployModelStore(InternalModelConfiguration configuration) {
        return deploy(configuration);
    }

    private String deploy(Object contents) {
        String name = "ProfilerModelStore_" + count.incrementAndGet();
        modelStores.put(name, contents);
        return name;
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
