/*
 * A JAX-RS resource under /runtime/profile that lets clients start and cancel profile runs, read a
 * run's status, and list or delete run history. Each method passes its input to the
 * ProfilerRuntimeManager given through the setter and returns that manager's result. When the
 * manager fails, the method wraps the exception in a WebApplicationException whose response is a
 * server error (500) with the exception as its entity.
 */
package com.pb.spectrum.profiling.runtime.ws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.jsonviews.Views;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeManager;
import com.pb.spectrum.profiling.runtime.job.ProfileExecutionResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Manager
@Path("/runtime/profile")
@Produces({ MediaType.APPLICATION_JSON })
public class ProfilerRuntimeManagerService {

    // Set only by setProfilerRuntimeManager. It must be set before any request arrives, because
    // every endpoint calls it without a null check.
    private ProfilerRuntimeManager profilerRuntimeManager;

    public ProfilerRuntimeManagerService() {
    }

    public void setProfilerRuntimeManager(
            ProfilerRuntimeManager profilerRuntimeManager) {
        this.profilerRuntimeManager = profilerRuntimeManager;
    }

    @POST
    @Path("/run")
    public Map<String, String> runProfile(String profileConfigurationId) {
        // The run id goes into a one-entry map, so the JSON body is an object with the id as a
        // string: run 42 becomes {"profileRunId":"42"}.
        Map<String, String> response;
        try {
            long profileRunId = profilerRuntimeManager.runProfile(profileConfigurationId);
            response = new HashMap<>();
            response.put("profileRunId", String.valueOf(profileRunId));
        } catch (ProfilerRuntimeException e) {
            // The server-error response carries the exception itself as its entity, so the error
            // body is whatever the JSON provider makes of that exception.
            throw new WebApplicationException(e, Response.serverError().entity(
                    e).build());
        }
        return response;
    }

    @POST
    @Path("/cancel")
    public void cancelProfileRun(long profileRunId) {
        try {
            profilerRuntimeManager.cancelProfileRun(profileRunId);
        } catch (ProfilerRuntimeException e) {
            throw new WebApplicationException(e, Response.serverError().entity(
                    e).build());
        }
    }

    @GET
    @Path("/status/{profileRunId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public ProfileExecutionResponse getStatus(
            @PathParam("profileRunId") long profileRunId) {
        try {
            // The profile name is looked up first because getProfileStatus needs both the run id
            // and the name.
            String profileName = profilerRuntimeManager
                    .getProfileNameForRun(profileRunId);
            return profilerRuntimeManager.getProfileStatus(profileRunId,
                    profileName);
        } catch (ProfilerRuntimeException e) {
            throw new WebApplicationException(e, Response.serverError().entity(
                    e).build());
        }
    }

    @GET
    @Path("/getHistory")
    @JsonView(Views.TableView.class)
    public String fetchHistory(
            @QueryParam("profileConfigurationIds") List<String> profileConfigurationIds) {
        try {
            // The history is serialized here by a new mapper set to skip null fields, and that
            // string becomes the response body.
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return mapper.writeValueAsString(profilerRuntimeManager
                    .fetchHistory(profileConfigurationIds));
        } catch (ProfilingException | JsonProcessingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(
                    e).build());
        }
    }

    @DELETE
    @Path("/deleteHistory")
    public Response deleteHistory(
            @QueryParam("profileRunIds") List<Long> profileRunIds) {
        try {
            profilerRuntimeManager.deleteHistory(profileRunIds);
            return Response.ok().build();
        } catch (Exception e) {
            throw new WebApplicationException(e, Response.serverError().entity(
                    e).build());
        }
    }

}
