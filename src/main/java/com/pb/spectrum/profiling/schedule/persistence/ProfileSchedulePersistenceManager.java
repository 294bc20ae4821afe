/*
 * Storage contract for profile schedule entities, keyed by schedule id, with an extra lookup by
 * schedule name.
 */
package com.pb.spectrum.profiling.schedule.persistence;

import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleEntity;

import java.util.List;

public interface ProfileSchedulePersistenceManager {
	
	public ProfileScheduleEntity addSchedule(ProfileScheduleEntity profileScheduleEntity);
	
	public List<ProfileScheduleEntity> fetchAllSchedules();
	
	public ProfileScheduleEntity getSchedule(String profileScheduleId);

	public ProfileScheduleEntity getScheduleForName(String scheduleName);
	
	public void deleteSchedule(String profileScheduleId);

	/**
	 * Sets a single named field to value on the schedule with this id.
	 */
	public void update(String profileScheduleId, String fieldName, Object value);

}
