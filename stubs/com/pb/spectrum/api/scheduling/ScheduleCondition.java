package com.pb.spectrum.api.scheduling;

import java.io.Serializable;
import java.util.Date;

/*
 * Stand-in for the host platform's API: when a callback fires first, how often it repeats (-1:
 * forever) and the milliseconds between firings.
 */
public class ScheduleCondition implements Serializable {

    private final Date startDate;
    private final int repeatCount;
    private final long repeatInterval;

    public ScheduleCondition(Date startDate, int repeatCount, long repeatInterval) {
        this.startDate = startDate;
        this.repeatCount = repeatCount;
        this.repeatInterval = repeatInterval;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }
}
