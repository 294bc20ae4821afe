package com.pb.spectrum.api.scheduling;

/*
 * Stand-in for the host platform's API: failure of a scheduler operation.
 */
public class ScheduleException extends Exception {

    public ScheduleException(String message) {
        super(message);
    }
}
