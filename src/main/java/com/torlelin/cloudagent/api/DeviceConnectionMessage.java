package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * A device state change that a cloud agent sends on its Android connection socket.
 */
public class DeviceConnectionMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Serialized by constant name: renaming a constant breaks peers that still use it, while
     * reordering does not.
     */
    public enum STATUS {
        CONNECT, DISCONNECT, UNAUTHORIZED, ERROR
    }

    private final String deviceID;
    private final STATUS status;

    public DeviceConnectionMessage(String deviceID, STATUS status) {
        this.deviceID = deviceID;
        this.status = status;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public STATUS getStatus() {
        return status;
    }
}
