/*
 * Releases a touch at the action's point through the device's trace, for the left mouse button
 * only.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class MouseUpAction extends CoordinateAction {

    public MouseUpAction(Device device, MouseEvent event, Point point) {
        super(device, event, point);
        this.type = DeviceActionType.MouseUp;
    }

    @Override
    public boolean dispatch(Device device) {
        // Any other button returns false without touching the device.
        if (SwingUtilities.isLeftMouseButton(getMouseEvent()) == false) {
            return false;
        }

        Point buttonPoint = getPoint();
        try {
            _log.info("Mouse up : " + buttonPoint.x + ", " + buttonPoint.y);
            // An exception is swallowed and reported as false, with nothing logged, unlike the
            // mouse down path.
            return device.getTrace().onTouchUp(buttonPoint.x, buttonPoint.y, CoordinateAction.relativeFlag);
        } catch (Exception exc) {
            return false;
        }
    }
}
