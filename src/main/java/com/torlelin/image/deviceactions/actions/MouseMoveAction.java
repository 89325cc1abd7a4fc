/*
 * Holds mouse move input at a point; dispatch sends nothing to the device and always reports
 * false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class MouseMoveAction extends CoordinateAction {

    public MouseMoveAction(Device device, MouseEvent event, Point point) {
        super(device, event, point);
        this.type = DeviceActionType.MouseMove;
    }

    @Override
    public boolean dispatch(Device device) {
        return false;
    }
}
