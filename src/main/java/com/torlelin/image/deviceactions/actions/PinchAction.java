/*
 * Base for wheel-driven pinch actions; it derives a step radius and an allowed range from the
 * screen size and the action's point. When actions are grouped, the first PinchAction of the group
 * supplies the shared point. That first action also holds the running offset and direction that
 * computeScrollOffset updates on every call.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appiphone.IosAgentListener;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;

public abstract class PinchAction extends CoordinateAction {

    private int radius = 10;
    private int range = 0;
    private Boolean forwardFlag = null;
    private int accumulatedOffset = 0;

    PinchAction(Device device, InputEvent event, Point point) {
        super(device, event, point);
        int vGoal = 0;
        double factor = 1.0;
        // iOS devices, which must implement IosAgentListener here, use 1% of screen height as the
        // radius, and when their scale is not 1 they keep a margin of 100 and divide the range by
        // the scale; other devices use 5% of screen width and no margin.
        if (device.getDeviceType().equals(DeviceType.IOS_APP) || device.getDeviceType().equals(DeviceType.IOS)) {
            double scale = ((IosAgentListener) device).getScale();
            if (scale != 1.0) {
                vGoal = 100;
                factor = scale;
            }
            radius = (int) (device.getScreenSize().getHeight() * 0.01);
        } else {
            radius = (int) (device.getScreenSize().getWidth() * 0.05);
        }
        // The range is the point's smaller distance to the top or bottom edge, less the margin;
        // for height 800 and y 300 it is min(500, 300) = 300, and on iOS with scale 2 it is
        // min(400, 200) / 2 = 100.
        range = Math.min((int) device.getScreenSize().getHeight() - vGoal - point.y, -vGoal + point.y);
        range = (int) ((double) range / factor);
    }

    public int getRadius() {
        return this.radius;
    }

    public int getRange() {
        return this.range;
    }

    @Override
    public Point getPoint() {
        try {
            // Any failure, such as having no grouped actions, falls back to this action's own
            // point.
            InputAction inputAction = getGroupedActions().get(0);
            if (!inputAction.equals(this) && inputAction instanceof PinchAction) {
                return ((PinchAction) inputAction).getPoint();
            }
        } catch (Exception e) {
            // ignore
        }
        return super.getPoint();
    }

    public Object[] computeScrollOffset(double scale) {
        if (getDevice().getDeviceType().equals(DeviceType.WP8)) {
            return null;
        }
        PinchAction pinchAction;
        try {
            pinchAction = (PinchAction) this.getGroupedActions().get(0);
        } catch (NullPointerException e) {
            _log.warn("Action not aggregated!");
            return null;
        }
        int offset = (int) (getDevice().getScreenSize().getHeight() * 0.05);
        // The step is the radius times the given scale, multiplied by the wheel's scroll amount.
        int radius = (int) ((double) getRadius() * scale);
        int rotation = Math.abs(((MouseWheelEvent) getEvent()).getScrollAmount());
        // Trace with a step of 10, scroll amount 1 and height 800 (extra offset 40): a first
        // PinchIn adds 10, sets the flag true and returns {50, true}; a following PinchOut
        // subtracts 10, and the drop below one step resets the offset to 10 and flips the flag,
        // returning {50, false}.
        if (type.equals(DeviceActionType.PinchIn)) {
            if (Boolean.FALSE.equals(pinchAction.forwardFlag)) {
                pinchAction.accumulatedOffset -= radius * rotation;
            } else {
                pinchAction.accumulatedOffset += radius * rotation;
                pinchAction.forwardFlag = Boolean.TRUE;
            }
        }
        if (type.equals(DeviceActionType.PinchOut)) {
            if (Boolean.TRUE.equals(pinchAction.forwardFlag)) {
                pinchAction.accumulatedOffset -= radius * rotation;
            } else {
                pinchAction.accumulatedOffset += radius * rotation;
                pinchAction.forwardFlag = Boolean.FALSE;
            }
        }
        // Falling below one radius restarts from a single step and reverses the direction; a null
        // flag becomes true.
        if (pinchAction.accumulatedOffset < radius) {
            pinchAction.accumulatedOffset = radius * rotation;
            pinchAction.forwardFlag = Boolean.TRUE.equals(pinchAction.forwardFlag) ? Boolean.FALSE : Boolean.TRUE;
        }
        if (pinchAction.accumulatedOffset > getRange()) {
            pinchAction.accumulatedOffset = getRange();
        }
        return new Object[]{pinchAction.accumulatedOffset + offset, pinchAction.forwardFlag.booleanValue()};
    }
}
