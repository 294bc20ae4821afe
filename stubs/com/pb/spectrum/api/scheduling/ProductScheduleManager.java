package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.util.Date;

/*
 * Stand-in for the host platform's API: fires a callback bean, named by its bean name, by a
 * schedule condition.
 */
public interface ProductScheduleManager {

    String scheduleCallback(String beanName, ScheduleCondition condition, Serializable payload) throws ScheduleException;

    void deleteScheduledCallback(String scheduleId) throws ScheduleException;

    Date getNextFireTime(String scheduleId) throws ScheduleException;
}
