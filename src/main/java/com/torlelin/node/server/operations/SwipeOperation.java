package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.SwipeProperties;

public class SwipeOperation extends BaseOperation {
    @Override
    public String operate(String message) {

        Device device = OperationManager.selectDevice();
        SwipeProperties properties = parse(message, SwipeProperties.class);
        device.resetState();
        // Resets state, then drags from the start point to the end point over the given duration.
        device.drag(0, properties.getFromX(), properties.getFromY(),
                properties.getToX(), properties.getToY(),
                properties.getDuration());
        return null;
    }
}
