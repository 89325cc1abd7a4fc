/*
 * Coordinate action of type MaskUp whose dispatch sends nothing and reports false; its text form
 * lists the type, ID and resolved device name, resolving the device on each call.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class MaskUpAction extends CoordinateAction implements ActionTarget {

    public MaskUpAction(Device dev, InputEvent event, Point point) {
        super(dev, event, point);
        type = DeviceActionType.MaskUp;
    }

    @Override
    public boolean dispatch(Device dev) {
        return false;
    }

    @Override
    public String toString() {
        return "DeviceAction: " + type + "\n" + "\tID = " + ID + "\n" + "\tDevice = " + resolveDevice().getDeviceInfo().getName() + "\n";
    }

}
