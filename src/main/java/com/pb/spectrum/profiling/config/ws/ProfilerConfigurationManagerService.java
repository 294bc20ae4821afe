/*
 * Exposes profile configuration, profile and run information, and rule listings as JSON REST
 * endpoints under /configuration/profile, each delegating to the injected
 * ProfilerConfigurationManager. Create and update requests parse the raw JSON body according to
 * the type query parameter. For File profiles they also fill in every file model's tables from the
 * ModelIntegrator schema before the manager stores the configuration. Read endpoints serialize the
 * manager's results with a fresh Jackson ObjectMapper that omits null properties, and caught
 * failures are rethrown as WebApplicationException with a server error response whose entity is
 * the exception. Both setters must be called before requests are served.
 */
package com.pb.spectrum.profiling.config.ws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.metadata.integration.api.model.InternalModelConfiguration;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.metadata.integration.api.model.ModelProviderException;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.RuleInfo;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.entities.FileModel;
import com.pb.spectrum.profiling.config.entities.FileProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.Table;
import com.pb.spectrum.profiling.jsonviews.Views;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * This class provides REST interface for Profile Configuration, Profile Run and Information Management
 */
@Manager
@Path("/configuration/profile")
@Produces("application/json")
public class ProfilerConfigurationManagerService {

    /**
     * Used only by handleFileConfiguration, so it is needed only for requests whose type is File.
     */
    private ModelIntegrator modelIntegrator;
    /**
     * Every endpoint delegates here; it stays null until the setter runs.
     */
    private ProfilerConfigurationManager profilerConfigurationManager;

    /**
     * This method sets ProfilerConfigurationManager class instance
     *
     * @param profilerConfigurationManager
     */
    public void setProfilerConfigurationManager(
            ProfilerConfigurationManager profilerConfigurationManager) {
        this.profilerConfigurationManager = profilerConfigurationManager;
    }

    /**
     * This method sets ModelIntegrator class instance
     *
     * @param modelIntegrator, responsible for passing model metadata to profiler for processing
     */
    public void setModelIntegrator(ModelIntegrator modelIntegrator) {
        this.modelIntegrator = modelIntegrator;
    }

    /**
     * The method requests to create profiling configuration
     *
     * @param profileConfiguration
     * @param type
     * @return Map
     */
    @Path("/create")
    @POST
    @Consumes("application/json")
    public Map<String, String> createProfile(String profileConfiguration, @QueryParam("type") ProfileConfiguration.Type type) {
        // Parsing, then table filling, then creation: the tables must be attached before
        // createProfile so the stored configuration already carries the file schema.
        try {
            ProfileConfiguration configuration = ProfilerCommonUtil.getProfileConfiguration(profileConfiguration, type);
            handleFileConfiguration(configuration, type);
            String profileId = profilerConfigurationManager.createProfile(configuration);
            Map<String, String> response = new HashMap<>();
            // The id is already a String; String.valueOf turns a null id into the text "null"
            // rather than a null map value.
            response.put("profileId", String.valueOf(profileId));
            return response;
        } catch (ProfilingException | IOException | ModelProviderException e) {
            // The exception serves both as the cause and as the entity of a 500 response, so the
            // client receives the exception's serialized form.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * This method returns information about specified Profile
     *
     * @param profileId
     * @return String representation of Profile Information
     */
    @Path("/info/{profileId}")
    @GET
    public String getProfileInfo(@PathParam("profileId") String profileId) {
        try {
            // NON_NULL makes Jackson skip properties whose value is null, so absent fields are
            // left out of the JSON instead of appearing as null.
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.getProfileInfo(profileId));
        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * This method returns information about specified Profile Run
     *
     * @param profileId
     * @param profileRunId
     * @return String representation of Profile Run Information
     */
    @Path("/info/{profileId}/{profileRunId}")
    @GET
    public String getProfileInfo(@PathParam("profileId") String profileId, @PathParam("profileRunId") long profileRunId) {

        // profileRunId must parse as a long; IOException also covers JsonProcessingException,
        // which is one of its subclasses.
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.getProfileInfo(profileId, profileRunId));
        } catch (ProfilingException | IOException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }


    /**
     *
     * This method lists Profile Information for all Profiles
     *
     * @return String object representation
     */
    @Path("/list/info/all")
    @GET
    @JsonView(Views.TableView.class)
    public String listProfileInfos() {
        // Only JsonProcessingException is caught here, because listProfileInfos declares no
        // ProfilingException.
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.listProfileInfos());
        } catch (JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     *
     * This method returns Profile Configuration for specified Profile
     *
     * @return String object representation
     */
    @Path("{profileId}")
    @GET
    public String getProfile(@PathParam("profileId") String profileId) {
        // A single-segment template; GET /listRules and /listRulesInfo still reach their own
        // methods because JAX-RS prefers the template with more literal characters.
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.getProfileConfiguration(profileId));
        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     *
     * This method lists Profile Configuration for all Profiles
     *
     * @return String object representation
     */
    @Path("/list/all")
    @GET
    public String listProfiles() {
        try {
            return new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).writeValueAsString(profilerConfigurationManager.listProfiles());
        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     *
     * This method deletes specified Profile from the repository
     *
     * @param profileId - Profile Id
     * @return Response object
     */
    @Path("/{profileId}")
    @DELETE
    public Response deleteProfile(@PathParam("profileId") String profileId) {
        // Any exception, including unchecked ones, is turned into a server error response, unlike
        // the other endpoints, which catch only named exceptions.
        try {
            profilerConfigurationManager.deleteProfile(profileId);
            return Response.ok().build();
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * This method updates a Profile
     *
     * @param profileConfiguration
     * @param type
     * @return Response object
     */
    @Path("/update")
    @PUT
    @Consumes("application/json")
    public Response updateProfile(String profileConfiguration, @QueryParam("type") ProfileConfiguration.Type type) {
        // Same parsing and File-table step as createProfile, but the manager updates the existing
        // profile and only a 200 status is returned.
        try {
            ProfileConfiguration configuration = ProfilerCommonUtil.getProfileConfiguration(profileConfiguration, type);
            handleFileConfiguration(configuration, type);
            profilerConfigurationManager.updateProfile(configuration);
            return Response.ok().build();
        } catch (ProfilingException | IOException | ModelProviderException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    /**
     * This methods lists profile rule names
     *
     * @return collection of rule names
     */
    @Path("listRules")
    @GET
    public Collection<String> listRules() {
        // Returned as-is for the JAX-RS JSON provider to serialize; no ObjectMapper or exception
        // wrapping is applied here.
        return profilerConfigurationManager.listRules();
    }

    /**
     * This method lists information about available rules
     *
     * @return list of RuleInfo objects
     */
    @Path("listRulesInfo")
    @GET
    public List<RuleInfo> listRuleInfo() {
        return profilerConfigurationManager.listRulesInfo();
    }

    /**
     * Leaves non-File types untouched. For File type, the parsed configuration must be a
     * FileProfileConfiguration, or the cast throws ClassCastException. Its data model list must be
     * non-null; an empty list does nothing.
     */
    private void handleFileConfiguration(ProfileConfiguration profileConfiguration, ProfileConfiguration.Type type) throws ModelProviderException {
        if (ProfileConfiguration.Type.File == type) {
            // Built once from the whole profile and reused as the getSchema argument for every
            // file model.
            InternalModelConfiguration internalModelConfiguration = ProfilerCommonUtil.prepareInternalModelConfiguration(profileConfiguration);
            FileProfileConfiguration fileProfileConfiguration = (FileProfileConfiguration) profileConfiguration;
            List<FileModel> fileModels = fileProfileConfiguration.getDataModels();
            for (FileModel fileModel : fileModels) {
                Map<String, List<Field>> fileToFieldsMap = modelIntegrator.getSchema(internalModelConfiguration);
                List<Table> tables = new ArrayList<>();
                // Each schema entry becomes one Table named by the key with the entry's fields as
                // columns; for example, {"orders": [id, total]} yields one table "orders" with two
                // columns.
                for (Map.Entry<String, List<Field>> tableEntry : fileToFieldsMap.entrySet()) {
                    Table table = new Table();
                    table.setName(tableEntry.getKey());
                    table.setColumns(tableEntry.getValue());
                    tables.add(table);
                }
                // Replaces whatever tables the parsed request carried for this model.
                fileModel.setTables(tables);
            }
        }
    }
}
