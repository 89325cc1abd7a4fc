package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Date;

/**
 * The last CPU and memory sample of an iOS device: the device clock when it was taken, the
 * device clock now, and the sample text.
 */
public class IosDeviceResourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Date time;
    private final Date systemTime;
    private final String info;

    /**
     * Both times come from the device clock: time 10:00:00 and systemTime 10:00:05 mean the sample
     * is five seconds old, whatever the local clock says.
     */
    public IosDeviceResourceInfo(Date time, Date systemTime, String info) {
        this.time = time;
        this.systemTime = systemTime;
        this.info = info;
    }

    public Date getTime() {
        return time;
    }

    public Date getSystemTime() {
        return systemTime;
    }

    public String getInfo() {
        return info;
    }
}
