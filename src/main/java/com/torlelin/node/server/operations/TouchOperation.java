package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.TouchProperties;

public class TouchOperation extends BaseOperation {

    @Override
    public String operate(String message) {
        Device device = OperationManager.selectDevice();
        TouchProperties properties = parse(message, TouchProperties.class);
        boolean wasTouch = false;
        device.resetState();
        // The touch type is case-sensitive: DOWN, UP, MOVE or CLICK. Any other value fails the
        // command, and a null type throws NullPointerException.
        switch (properties.getTouchType()) {
            case "DOWN": {
                wasTouch = device.getTrace().onTouchDown(properties.getX(), properties.getY(), properties.isSync());
                break;
            }
            case "UP": {
                wasTouch = device.getTrace().onTouchUp(properties.getX(), properties.getY(), properties.isSync());
                break;
            }
            case "MOVE": {
                wasTouch = device.getTrace().onTouchMove(properties.getX(), properties.getY(), properties.isSync());
                break;
            }
            case "CLICK": {
                // CLICK is a single tap at the point and always reports true.
                device.performSwipe(null, -1, properties.getX(), properties.getY(), 1, false, 100);
                wasTouch = true;
                break;
            }
            default:
                throw new RuntimeException("Unknown operation: " + properties.getType());
        }
        // The result is sent as the text "true" or "false".
        return wasTouch ? "true" : "false";
    }
}
