package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.OrientationCommandProperties;

public class OrientationOperation extends BaseOperation {

    @Override
    public String operate(String message) {

        Device device = OperationManager.selectDevice();
        device.resetState();
        OrientationCommandProperties properties = parse(message, OrientationCommandProperties.class);
        // A query only reports the current orientation as a small JSON object. Otherwise it
        // rotates to the requested orientation and returns null.
        if (properties.isQuery()) {
            String orientation = device.isLandscape() ? "LANDSCAPE" : "PORTRAIT";
            return "{\"orientation\":\"" + orientation + "\"}";
        } else {
            device.performGesture(properties.isPortrait() ? "{portrait}" : "{landscape}", null, -1, false, 0,0);
            return null;
        }
    }
}
