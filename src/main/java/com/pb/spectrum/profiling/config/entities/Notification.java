package com.pb.spectrum.profiling.config.entities;

import java.util.List;

/**
 * Whether a mail goes out when a run of the profile ends, and to whom.
 */
public class Notification {

    private boolean enable;

    private List<String> emailIds;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<String> getEmailIds() {
        return emailIds;
    }

    public void setEmailIds(List<String> emailIds) {
        this.emailIds = emailIds;
    }
}
