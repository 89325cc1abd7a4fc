package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * A device as a cloud agent reports it.
 */
public class CloudDeviceInfo implements Serializable {
    /**
     * Client and agent must agree on this value for the object to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String deviceId;

    public CloudDeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
