/*
 * Provider that keeps only a UDID string and resolves it through the DeviceManager singleton on
 * each getDevice call; the tracker is only stored.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

class SerialDeviceProvider implements DeviceProvider {
    final String udid;
    final ImageRateTracker resolver;
    SerialDeviceProvider(
            final ImageRateTracker resolver,
            final String udid
    ) {
        this.resolver = resolver;
        this.udid = udid;
    }

    @Override
    public Device getDevice() {
        return DeviceManager.getInstance().getDeviceBySerial(udid);
    }
}
