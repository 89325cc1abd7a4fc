/*
 * Provider that looks up the stored DeviceInfo's serial number in the DeviceManager singleton on
 * every call, so results follow the manager's current registry.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;

class InfoDeviceProvider implements DeviceProvider {
    final DeviceInfo deviceInfo;
    final ImageRateTracker resolver;

    InfoDeviceProvider(ImageRateTracker resolver, final DeviceInfo deviceInfo) {        this.resolver = resolver;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public Device getDevice() {
        return DeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber());
    }
}
