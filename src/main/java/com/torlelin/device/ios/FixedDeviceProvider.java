/*
 * Provider that returns the Device given at construction on every call, never consulting the
 * device manager; the tracker is only stored.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;

class FixedDeviceProvider implements DeviceProvider {
    final Device device;
    final ImageRateTracker resolver;

    FixedDeviceProvider(final ImageRateTracker resolver, final Device device) {
        this.resolver = resolver;
        this.device = device;
    }

    @Override
    public Device getDevice() {
        return device;
    }
}
