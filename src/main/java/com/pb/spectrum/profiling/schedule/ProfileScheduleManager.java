/*
 * A contract for creating, listing, deleting and updating profile schedules; adding a schedule
 * returns the id it is stored under.
 */
package com.pb.spectrum.profiling.schedule;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleTask;

import java.util.List;

public interface ProfileScheduleManager {
    String addSchedule(ProfileScheduleTask profileScheduleTask) throws ProfilingException;

    List<ProfileScheduleTask> fetchAllSchedules();

    void deleteSchedule(String profileScheduleId) throws ProfilingException;

    void updateSchedule(ProfileScheduleTask profileScheduleTask) throws ProfilingException;

}
