package com.pb.spectrum.api.scheduling;

import java.io.Serializable;

/*
 * Stand-in for the host platform's API: a bean the scheduler calls with the registered payload.
 */
public interface ScheduleCallback {

    void callback(Serializable data);
}
