package com.pb.spectrum.profiling.options;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.SecurityConstants;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;
import com.pb.spectrum.profiling.options.persistence.ProfilerOptionPersistenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link ProfilerOptionManager} for handling the profiler option.
 */
public class ProfilerOptionManagerImpl implements ProfilerOptionManager {

    // Default values for the default option
    public static final int PURGE_DEFAULT_VALUE = 2;
    /**
     * These defaults are written only for keys that are absent or null in the stored option; a
     * value already stored is never replaced by them.
     */
    public static final int MAX_RUNS_DEFAULT_VALUE = 5;
    private ProfilerOptionPersistenceManager profilerOptionPersistenceManager;


    private ProductSecurityManager securityManager;


    /**
     * Turns the options map into the JSON text kept on the entity and reads it back as a
     * Map<String, Object>.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    // Fields for default option
    private static final String DEFAULT_PROFILER_OPTION = "defaultOption";
    /**
     * These strings are the JSON keys in the stored options map. Renaming one hides the value
     * stored under the old key, and initialize would then add the default under the new key.
     */
    public static final String PURGE_INDEX_OPTION = "purgeIndexLimit";
    public static final String MAX_RUNS = "maxRuns";
    /**
     * Set persistence manager.
     * @param profilerOptionPersistenceManager
     */
    public void setProfilerOptionPersistenceManager(ProfilerOptionPersistenceManager profilerOptionPersistenceManager) {
        this.profilerOptionPersistenceManager = profilerOptionPersistenceManager;
    }


    /**
     * Set Security manager.
     * @param securityManager
     */
    public void setSecurityManager(ProductSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * This is called by the container for initializing the profiler option object in the persistence layer.
     * Security types are also registered here.
     *
     * It ensures startup configuration of the profiler options.
     */
    public void initialize() throws ProfilingException, IOException {
        // This runs on every start, whether or not the option row exists, and registers all five
        // permissions for the profile entity type.
        securityManager.registerControlledEntityType(
                SecurityConstants.SECURITY_PREFIX,
                new ProductSecurityPermission[] { ProductSecurityPermission.READ, ProductSecurityPermission.CREATE,
                                                   ProductSecurityPermission.WRITE, ProductSecurityPermission.DELETE,
                                                   ProductSecurityPermission.EXECUTE });
        // The global option is a single row keyed by the fixed name. Null here means no option has
        // been stored yet, so a default one is created.
        ProfilerOption existingProfileOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
        if (existingProfileOption == null) {
            // If profiler option does not exist, create a new option with default values
            ProfilerOption profilerOption = createDefaultProfilerOption();
            profilerOptionPersistenceManager.createOption(profilerOption);

        }else{
            // Option exist, update fields if not set
            Map<String, Object> optionsMap = objectMapper.readValue(existingProfileOption.getOptionsMapAsJson(),objectMapper.getTypeFactory().constructMapType( Map.class, String.class, Object.class));
            // The map is rewritten only when a key is missing. A row that already has both keys
            // causes no write.
            if(optionsMap.get(PURGE_INDEX_OPTION) == null || optionsMap.get(MAX_RUNS) == null) {
                // Stored values are kept, and a key explicitly set to JSON null counts as missing.
                // Example: {"purgeIndexLimit":7} becomes {"purgeIndexLimit":7,"maxRuns":5}.
                optionsMap.put(PURGE_INDEX_OPTION,optionsMap.get(PURGE_INDEX_OPTION)==null?PURGE_DEFAULT_VALUE:optionsMap.get(PURGE_INDEX_OPTION));
                optionsMap.put(MAX_RUNS,optionsMap.get(MAX_RUNS)==null?MAX_RUNS_DEFAULT_VALUE:optionsMap.get(MAX_RUNS));
                // The name is the entity id, so it is kept equal to the name used in the lookup
                // above.
                existingProfileOption.setName(DEFAULT_PROFILER_OPTION);
                String optionsMapAsJSON = objectMapper.writeValueAsString(optionsMap);
                existingProfileOption.setOptionsMapAsJson(optionsMapAsJSON);
                // The rewritten row goes back through createOption, which is persist on an entity
                // whose id already exists, not through update.
                profilerOptionPersistenceManager.createOption(existingProfileOption);
            }

        }
    }

    /**
     * This method creates a new ProfileOption instance with default values.
     *
     * @return ProfilerOption instance with default values.
     */
    private ProfilerOption createDefaultProfilerOption() {
        ProfilerOption profilerOption = new ProfilerOption();
        try {
            Map<String, Object> optionsMap = new HashMap<String,Object>();
            optionsMap.put(PURGE_INDEX_OPTION, PURGE_DEFAULT_VALUE);
            optionsMap.put(MAX_RUNS, MAX_RUNS_DEFAULT_VALUE);
            // The name is set before serialising. If writeValueAsString throws, the option is
            // returned with its name and a null JSON string.
            profilerOption.setName(DEFAULT_PROFILER_OPTION);
            String optionsMapAsJSON = objectMapper.writeValueAsString(optionsMap);
            profilerOption.setOptionsMapAsJson(optionsMapAsJSON);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


        return profilerOption;

    }

    /**
     * Fetches the global profiling option configured for this instance.
     * It returns the default option.
     *
     * @return the default profiling option configured for this instance.
     */
    @Override
    public Map<String, Object> getProfilingOptions() throws ProfilingException {
        // This empty map is what callers get when the stored JSON cannot be parsed.
        Map<String, Object> optionsMap = new HashMap<>();

        // initialize creates this row at startup, so it is expected to exist by the time options
        // are read.
        ProfilerOption profilerOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
        try {
            // Values come back as Jackson's own types, so the numeric defaults read as Integer,
            // e.g. maxRuns is 5.
            optionsMap = objectMapper.readValue(profilerOption.getOptionsMapAsJson(),objectMapper.getTypeFactory().constructMapType( Map.class, String.class, Object.class));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return optionsMap;

    }

    /**
     * Updates the global profiling option.
     *
     * @param profilerOption map of option names to values.
     */
    @Override
    public void updateOption(Map<String, Object> profilerOption) throws ProfilingException {

        try {
            // If no row is stored, nothing is written and the call returns normally.
            ProfilerOption existingProfileOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
            if(existingProfileOption != null){
            // The whole map replaces the stored JSON. Keys left out of the argument are dropped,
            // not merged with the old ones.
            String optionMapAsJSON = objectMapper.writeValueAsString(profilerOption);
            // The write is skipped only when the text matches exactly. The same entries in a
            // different key order still count as a change.
            if(!StringUtils.equals(optionMapAsJSON,existingProfileOption.getOptionsMapAsJson())) {
                profilerOptionPersistenceManager.update(DEFAULT_PROFILER_OPTION,"optionsMapAsJson",optionMapAsJSON);
            }
            }

        } catch (JsonProcessingException e) {
            // A serialisation failure is printed and rethrown; nothing is written.
            e.printStackTrace();
            throw new ProfilingException(e);
        }
    }

}
