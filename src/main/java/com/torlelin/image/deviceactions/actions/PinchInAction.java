/*
 * Pinch-in variant; it only sets the pinch-in type, and its own dispatch sends nothing and returns
 * false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PinchInAction extends PinchAction {

    public PinchInAction(Device device, InputEvent event, Point point) {
        super(device, event, point);
        this.type = DeviceActionType.PinchIn;
    }

    @Override
    public boolean dispatch(Device device) {
        return false;
    }
}
