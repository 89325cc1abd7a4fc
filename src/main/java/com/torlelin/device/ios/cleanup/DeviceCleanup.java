package com.torlelin.device.ios.cleanup;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.ios.IosDeviceManager;

/**
 * What is left on a device when its automation closes: the native instruments and log sessions
 * are ended (the next use opens fresh ones).
 */
public final class DeviceCleanup {

    private DeviceCleanup() {
    }

    public static void onClose(BaseDevice device) {
        // Keeps the manager itself, so state such as disabled apps outlives the close.
        IosDeviceManager.closeInstruments(device.getSerialNumber());
    }
}
