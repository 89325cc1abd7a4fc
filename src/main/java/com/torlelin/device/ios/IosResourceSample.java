package com.torlelin.device.ios;

import java.util.Date;

/**
 * One resource usage message of a device's instruments session (a plist) and when it arrived.
 */
public class IosResourceSample {
    private final Date time;
    private final String info;

    public IosResourceSample(Date time, String info) {
        // time is when the message reached this side, set as it arrives, not a device timestamp.
        this.time = time;
        this.info = info;
    }

    public Date getTime() {
        return time;
    }

    public String getInfo() {
        return info;
    }
}
