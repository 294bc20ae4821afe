package com.pb.spectrum.profiling.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.pb.spectrum.metadata.integration.api.model.InternalModelConfiguration;
import com.pb.spectrum.profiling.config.entities.ConnectionProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.FileModel;
import com.pb.spectrum.profiling.config.entities.FileProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ModelProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the Profiler common methods.
 */
public class ProfilerCommonUtil {

    /**
     * Returns the Profile configuration type from the ProfileConfiguration object
     * @param profileConfiguration the ProfileConfiguration object
     * @return the profile configuration type
     */
    public static ProfileConfiguration.Type getTypeFromConfiguration(ProfileConfiguration profileConfiguration) {
        // Stays null when the argument is null or another subclass, so callers that switch on the
        // result must handle null.
        ProfileConfiguration.Type type = null;
        if (profileConfiguration instanceof ModelProfileConfiguration) {
            type = ProfileConfiguration.Type.Model;
        } else if (profileConfiguration instanceof ConnectionProfileConfiguration) {
            type = ProfileConfiguration.Type.Connection;
        } else if (profileConfiguration instanceof FileProfileConfiguration) {
            type = ProfileConfiguration.Type.File;
        }
        return type;
    }

    /**
     * Jackson module which deserializes Serializable-typed values as strings.
     *
     */
    public static class IdentifiableDeserializableModule extends SimpleModule {
        public IdentifiableDeserializableModule() {
            // Properties declared as Serializable have no concrete type for Jackson to build, so
            // every such value is read as a String.
            addDeserializer(Serializable.class, new StringDeserializer());
        }
    }

    /**
     * Unmarshals a profile configuration from its JSON String representation to an object representation.
     *
     * @param profileConfiguration
     *            The raw JSON string
     * @param type
     *            The profile configuration type
     * @return The profile configuration
     */
    public static ProfileConfiguration getProfileConfiguration(String profileConfiguration, ProfileConfiguration.Type type) throws IOException {

        // A new mapper is built on each call, so the module affects only this parse.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new IdentifiableDeserializableModule());
        ProfileConfiguration configuration = null;

        // A null type throws NullPointerException here, before any parsing.
        switch (type) {
            case Model:
                configuration = objectMapper.readValue(profileConfiguration, ModelProfileConfiguration.class);
                break;
            case Connection:
                configuration = objectMapper.readValue(profileConfiguration, ConnectionProfileConfiguration.class);
                break;
            case File:
                configuration = objectMapper.readValue(profileConfiguration, FileProfileConfiguration.class);
                break;
            // A Type with no case here yields null.
            default:
               break;
        }
        return configuration;
    }

    /**
     * Prepare internal model configuration from the profile configuration.
     *
     * @param profileConfiguration
     *            The profile configuration
     * @return The internal model configuration
     */
    public static InternalModelConfiguration prepareInternalModelConfiguration(ProfileConfiguration profileConfiguration) {

        ProfileConfiguration.Type type = getTypeFromConfiguration(profileConfiguration);
        InternalModelConfiguration internalModelConfiguration = new InternalModelConfiguration();

        // getTypeFromConfiguration returns null for a null argument or any other subclass, and
        // switching on that null throws NullPointerException instead of returning an empty
        // configuration.
        switch (type) {
            case File:
                FileProfileConfiguration fileProfileConfiguration = (FileProfileConfiguration) profileConfiguration;
                internalModelConfiguration.setSourceType("Flat File");
                internalModelConfiguration.setModelName(fileProfileConfiguration.getDataSource());
                // An empty list leaves the source options unset, and a null list fails in the loop
                // below.
                List<FileModel> fileModels = fileProfileConfiguration.getDataModels();
                // The options of the files of every file model are gathered into one map, in
                // their order.
                Map<String, Map<String, Serializable>> fileToOptionsMap = new LinkedHashMap<>();
                for (FileModel fileModel : fileModels) {
                    fileToOptionsMap.putAll(fileModel.getFileNameToOptions());
                    internalModelConfiguration.setSourceNameToOptions(fileToOptionsMap);
                }

                break;
            // Model and Connection configurations come back with no fields set.
            default:
                break;
        }
        return internalModelConfiguration;
    }
}
