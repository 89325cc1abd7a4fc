/*
 * Hooks into device action processing. Before each mouse action runs on a tracking-enabled iOS
 * device, it converts the action's screen point to device coordinates and records it as a touch
 * with the shared TouchRecorder. Queued and completed actions are ignored.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.DeviceType;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.image.deviceactions.ActionListener2;
import com.torlelin.image.deviceactions.actions.CoordinateAction;
import com.torlelin.image.deviceactions.actions.DeviceAction;

import java.awt.Point;

/**
 * Forwards mouse coordinate actions on iOS devices to the touch recorder as touch events.
 */
public class IosTouchForwarder implements ActionListener2
{
    public IosTouchForwarder(){ }

    @Override
    public void doAfterAction(DeviceAction action) { }

    @Override
    public void actionQueued(DeviceAction action) { }

    /**
     * Forwards only coordinate actions on iOS devices that report isTrackingEnabled; other action types
     * pass through untouched.
     */
    @Override
    public void doBeforeAction(DeviceAction action)
    {
        // The device type is checked first, so the cast to ExtendedDeviceController is reached
        // only for IOS and IOS_APP devices.
        if (((action.resolveDevice().getDeviceType().equals(DeviceType.IOS)) || (action.resolveDevice().getDeviceType().equals(DeviceType.IOS_APP))) && (((ExtendedDeviceController)action.resolveDevice()).isTrackingEnabled()) && ((action instanceof CoordinateAction)))
        {
            CoordinateAction coordinateAction = (CoordinateAction)action;
            ExtendedDeviceController device = (ExtendedDeviceController)action.resolveDevice();
            Point screenPoint = coordinateAction.getPoint();
            // The agent info maps panel coordinates to device coordinates, so recorded touches use
            // the device's own point space.
            Point devicePoint = device.getAgentInfo().toDevicePoint(screenPoint);
            // Other coordinate action types fall through the switch and record nothing.
            switch (action.getType())
            {
                case MouseUp:
                    TouchRecorder.getInstance().recordTouch(TouchType.TOUCH_UP, devicePoint);
                    break;
                case MouseDown:
                    TouchRecorder.getInstance().recordTouch(TouchType.TOUCH_DOWN, devicePoint);
                    break;
                case MouseDrag:
                    TouchRecorder.getInstance().recordTouch(TouchType.TOUCH_MOVE, devicePoint);
                    break;
            }
        }
    }
}
