package com.torlelin.device.android;

/**
 * Receives device lifecycle events for each AndroidDevice.
 */
public interface DeviceListener {
    public abstract void deviceAdded(AndroidDevice iDevice);

    public abstract void deviceUpdated(AndroidDevice iDevice, String string);

    public abstract void deviceRemoved(AndroidDevice iDevice);


}
