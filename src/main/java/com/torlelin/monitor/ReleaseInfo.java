package com.torlelin.monitor;

import java.util.Date;

/**
 * A test state (release name) that starts at a time, for labelling monitor samples.
 */
public class ReleaseInfo {
    private final Date time;
    private final String name;

    public ReleaseInfo(Date time, String name) {
        // The Date is stored and returned as given, so changing it changes this release's start.
        this.time = time;
        this.name = name;
    }

    public Date getTime() {
        return time;
    }

    public String getName() {
        return name;
    }
}
