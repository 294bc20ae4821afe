/*
 * Enumerates profile run states, each paired with a display string; Enum.valueOf matches constant
 * names such as IN_PROGRESS, not these strings.
 */
package com.pb.spectrum.profiling.runtime;

import java.io.Serializable;

public enum ProfileRunStatus implements Serializable
{
    SUBMITTED("Submitted"), COMPLETED("Completed"), NOT_SUBMITTED("NotSubmitted"), IN_PROGRESS("In Progress"),
    CANCELLED("Cancelled"), ERROR("Error"), QUEUED("Queued");

    String status;
    ProfileRunStatus(String value) {
        status = value;
    }

}
