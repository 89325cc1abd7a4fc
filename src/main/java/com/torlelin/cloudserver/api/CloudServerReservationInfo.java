package com.torlelin.cloudserver.api;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Bean sent between the cloud server and this client.
 */
public class CloudServerReservationInfo implements Serializable {
    /**
     * Both ends must share this serialVersionUID for deserialization to succeed.
     */
    private static final long serialVersionUID = 1L;

    private String deviceId;
    private String username;
    /**
     * deleteReservation names a reservation by device, start and end, the same three values this
     * bean carries.
     */
    private DateTime start;
    private DateTime end;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }
}
