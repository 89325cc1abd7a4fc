package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Bean sent between the cloud server and this client.
 */
public class CloudServerMssbTerminal implements Serializable {
    /**
     * Both ends must share this serialVersionUID for deserialization to succeed.
     */
    private static final long serialVersionUID = 1L;

    private String deviceUdid;
    /**
     * Boxed and may be null, while available is a primitive that reads false when unset.
     */
    private Long simCardId;
    private boolean available;

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public Long getSimCardId() {
        return simCardId;
    }

    public void setSimCardId(Long simCardId) {
        this.simCardId = simCardId;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
