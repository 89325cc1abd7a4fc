/*
 * Pinch-out variant; it only sets the pinch-out type, and its own dispatch sends nothing and
 * returns false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;

import java.awt.Point;
import java.awt.event.InputEvent;

public class PinchOutAction extends PinchAction {

    public PinchOutAction(Device device, InputEvent event, Point point) {
        super(device, event, point);
        this.type = DeviceActionType.PinchOut;
    }

    @Override
    public boolean dispatch(Device device) {
        return false;
    }
}
