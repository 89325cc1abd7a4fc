/*
 * A point action whose dispatch sends nothing and always returns true, leaving the device
 * untouched.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class NoOpPointAction extends CoordinateAction {

    public NoOpPointAction(Device device, InputEvent event, Point point) {
        super(device, event, point);
    }

    @Override
    public boolean dispatch(Device device) {
        return true;
    }
}
