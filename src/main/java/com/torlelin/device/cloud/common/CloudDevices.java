package com.torlelin.device.cloud.common;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;

/**
 * Tells devices served through a cloud agent from local ones.
 */
public class CloudDevices {

    /**
     * Both must hold: a remote iOS device or a local Android device gives false.
     */
    public static boolean isCloudAndroidDevice(Device device) {
        return device.getDeviceInfo().isRemote() && device.getDeviceType() == DeviceType.ANDROID;
    }
}
