/*
 * Named thread that clears a device's cache and then reports its connection as up to its
 * ScreenListenerRegistry. If either step throws, it reports the connection as down and logs a
 * warning instead. The device must be a Device, since run casts it on both paths.
 */
package com.torlelin.device.screen;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceDriver;

class ScreenReaderStarter extends Thread {

    final ScreenListenerRegistry owner;
    final DeviceDriver device;

    ScreenReaderStarter(ScreenListenerRegistry owner, final String name, final DeviceDriver device) {
        super(name);
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            ((Device) device).clearCache();
            owner.fireConnectionChanged((Device) device, true);
        } catch (Exception ex) {
            owner.fireConnectionChanged((Device) device, false);
            ScreenListenerRegistry.log.warn("Failed to start screen reader for device: " + device);
        }
    }
}
