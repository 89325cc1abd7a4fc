/*
 * A point action whose dispatch does nothing and always reports success, so the device is never
 * touched.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class NoOpInputAction extends CoordinateAction {

    public NoOpInputAction(Device device, InputEvent event, Point point) {
        super(device, event, point);
    }

    @Override
    public boolean dispatch(Device device) {
        return true;
    }
}
