/*
 * Exposes schedule management as JSON REST endpoints under /schedule/profile, each delegating to
 * the setter-injected ProfileScheduleManager. Add, delete and update turn a ProfilingException
 * into a WebApplicationException carrying a server-error response with the exception as its body;
 * fetchAll passes results straight through.
 */
package com.pb.spectrum.profiling.schedule.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.schedule.ProfileScheduleManager;
import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Manager
@Path("/schedule/profile")
@Produces({MediaType.APPLICATION_JSON})
public class ProfileSchedulerService {

    private ProfileScheduleManager profileScheduleManager;

    @Path("/add")
    @POST
    public Map<String, String> addSchedule(ProfileScheduleTask profileScheduleTask) {
        try {
            String profileScheduleId = profileScheduleManager.addSchedule(profileScheduleTask);
            Map<String, String> responseMap = new HashMap<>();
            // The new id is returned as a one-entry map so the client gets a JSON object with a
            // profileScheduleId key rather than a bare string.
            responseMap.put("profileScheduleId", profileScheduleId);
            return responseMap;
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/fetchAll")
    @GET
    public List<ProfileScheduleTask> fetchAllSchedules() {
        // No catch here: whatever the manager throws propagates to the JAX-RS runtime.
        return profileScheduleManager.fetchAllSchedules();
    }

    @Path("/{profileScheduleId}")
    @DELETE
    public Response deleteSchedule(@PathParam("profileScheduleId") String profileScheduleId) {
        try {
            profileScheduleManager.deleteSchedule(profileScheduleId);
            return Response.ok().build();
        } catch (ProfilingException e) {
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
    }

    @Path("/{profileScheduleId}")
    @PUT
    public Response updateSchedule(@PathParam("profileScheduleId") String profileScheduleId, ProfileScheduleTask profileScheduleTask) {
        // A missing request body is rejected before touching the manager; this constructor gives a
        // 500 response, not a 400.
        if (null == profileScheduleTask) {
            throw new WebApplicationException("ProfileScheduleTask object should not be null.");
        }

        // The id from the path overrides any id in the body, so the URL alone decides which
        // schedule is updated.
        profileScheduleTask.setProfileScheduleId(profileScheduleId);

        try {
            profileScheduleManager.updateSchedule(profileScheduleTask);
        } catch (ProfilingException e) {
            e.printStackTrace();
            throw new WebApplicationException(e, Response.serverError().entity(e).build());
        }
        return Response.ok().build();
    }

    // Setter injection; every endpoint dereferences this field, so it has to be set before
    // requests arrive.
    public void setProfileScheduleManager(ProfileScheduleManager profileScheduleManager) {
        this.profileScheduleManager = profileScheduleManager;
    }

}
