/*
 * Presses a touch down at the action's point through the device's trace, for the left mouse button
 * only.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseDownAction extends CoordinateAction {

    public MouseDownAction(Device device, MouseEvent event, Point point) {
        super(device, event, point);
        this.type = DeviceActionType.MouseDown;
    }

    @Override
    public boolean dispatch(Device device) {
        // Any other button returns false without touching the device.
        if (SwingUtilities.isLeftMouseButton(getMouseEvent()) == false) {
            return false;
        }

        Point buttonPoint = getPoint();
        try {
            _log.info("Mouse down : " + buttonPoint.x + ", " + buttonPoint.y);
            // Returns the trace's own result; an exception is logged and reported as false.
            return device.getTrace().onTouchDown(buttonPoint.x, buttonPoint.y, CoordinateAction.relativeFlag);
        } catch (Exception exc) {
            _log.error("Failed to execute mouse press!", exc);
        }

        return false;
    }
}
