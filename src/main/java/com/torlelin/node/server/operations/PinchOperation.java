package com.torlelin.node.server.operations;

import com.torlelin.device.Device;
import com.torlelin.node.server.operations.data.PinchProperties;

import java.awt.Point;

public class PinchOperation extends BaseOperation {

    @Override
    public String operate(String message) {
        Device device = OperationManager.selectDevice();
        PinchProperties properties = parse(message, PinchProperties.class);
        device.resetState();
        // Midpoint of the two starting fingers, computed as the smaller value plus half the
        // difference: x1=100 and x2=300 give 200.
        int centerX = properties.getFromX1() > properties.getFromX2()
                ? properties.getFromX2() + (properties.getFromX1() - properties.getFromX2()) / 2 :
                properties.getFromX1() + (properties.getFromX2() - properties.getFromX1()) / 2;
        int centerY = properties.getFromY1() > properties.getFromY2()
                ? properties.getFromY2() + (properties.getFromY1() - properties.getFromY2()) / 2 :
                properties.getFromY1() + (properties.getFromY2() - properties.getFromY1()) / 2;
        // Distances from the first finger to the centre at start and end. With centreX=200,
        // fromX1=100 and toX1=50, the distances are 100 and 150, so the first argument is false
        // and the radius is 150.
        int startDistance = (int) Point.distance(properties.getFromX1(), properties.getFromY1(), centerX, centerY);
        int endDistance = (int) Point.distance(properties.getToX1(), properties.getToY1(), centerX, centerY);
        device.pinch(startDistance > endDistance,
                centerX, centerY,
                Math.max(startDistance, endDistance)
                , properties.getFromX1() == properties.getToX1());
        return null;
    }
}
