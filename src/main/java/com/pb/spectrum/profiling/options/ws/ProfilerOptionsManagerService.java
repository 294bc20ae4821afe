package com.pb.spectrum.profiling.options.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.options.ProfilerOptionManager;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Manager for handling web services related to set of profiling options.
 */
@Manager
@Path("/option")
@Produces(MediaType.APPLICATION_JSON)
public class ProfilerOptionsManagerService {
    /**
     * Set by the container through the setter below; every request is delegated to it.
     */
    private ProfilerOptionManager profilerOptionManager;

    /**
     * Sets the profiler option manager.
     * @param profilerOptionManager profiler option manager.
     */
    public void setProfilerOptionManager(ProfilerOptionManager profilerOptionManager) {
        this.profilerOptionManager = profilerOptionManager;
    }


    /************************************** RESTful methods. *******************************/

    /**
     * RESTful method for updating the profiler options.
     * @param profilerOption map representing the options defined in UI.
     * @return Response (200-OK or error)
     */
    @Path("/")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateOption(Map<String, Object> profilerOption){
        try {
            // The client's map is passed on unchanged. No key or value is checked here, so it
            // replaces the stored options as sent.
            profilerOptionManager.updateOption(profilerOption);
            // 200 is returned even when nothing was written, for example when the JSON is
            // unchanged or no option row exists.
            return Response.ok().build();
        } catch (ProfilingException e) {
            // A ProfilingException becomes a 500 response whose body is the exception itself.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());

        }
    }

    /**
     * Returns the default option for profile.
     * @return map containing the options of the default option named 'defaultOption'.
     */
    @GET
    @Path("/")
    public Map<String, Object>  getDefaultProfilerOption(){
        try {
            return profilerOptionManager.getProfilingOptions();
        } catch (ProfilingException e) {
            // Read failures surface the same way as in updateOption: a 500 carrying the
            // exception.
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }
}
