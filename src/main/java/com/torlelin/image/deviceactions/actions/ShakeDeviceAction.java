/*
 * Shakes the device and reports true. Device exceptions are not caught here, so they reach
 * execute, which logs them.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

public class ShakeDeviceAction extends DeviceActionBase {

    public ShakeDeviceAction(Device device) {
        super(device);
        type = DeviceActionType.Shake;
    }

    @Override
    protected boolean performAction() {
        getDevice().shake();
        return true;
    }

    @Override
    public String describe() {
        return "Shake Device";
    }
}
