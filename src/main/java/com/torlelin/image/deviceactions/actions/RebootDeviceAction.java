/*
 * Tracks devices awaiting a reboot in a static set shared by all instances. Constructing the
 * action marks the device. Performing it passes 120000 ms (two minutes) to waitForDevice, resets
 * the device state, and unmarks the device even when either step throws.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.util.HashSet;
import java.util.Set;

public class RebootDeviceAction extends DeviceActionBase {

    private static Set<Device> rebootingDevices = new HashSet<Device>();

    public RebootDeviceAction(Device device) {
        super(device);
        rebootingDevices.add(device);
        type = DeviceActionType.RebootDevice;
    }

    public static boolean isRebooting(Device dev) {
        return rebootingDevices.contains(dev);
    }

    @Override
    protected boolean performAction() {
        try {
            getDevice().waitForDevice(2 * 60 * 1000);
            getDevice().resetState();
        } finally {
            rebootingDevices.remove(getDevice());
        }
        return true;
    }

    @Override
    public String describe() {
        return "Reboot Device";
    }
}
