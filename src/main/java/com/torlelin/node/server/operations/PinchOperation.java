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
        int fx1 = properties.getFromX1() > properties.getFromX2()
                ? properties.getFromX2() + (properties.getFromX1() - properties.getFromX2()) / 2 :
                properties.getFromX1() + (properties.getFromX2() - properties.getFromX1()) / 2;
        int fy1 = properties.getFromY1() > properties.getFromY2()
                ? properties.getFromY2() + (properties.getFromY1() - properties.getFromY2()) / 2 :
                properties.getFromY1() + (properties.getFromY2() - properties.getFromY1()) / 2;
        int dist1 = (int) Point.distance(properties.getFromX1(), properties.getFromY1(), fx1, fy1);
        int dist2 = (int) Point.distance(properties.getToX1(), properties.getToY1(), fx1, fy1);
        device.pinch(dist1 > dist2,
                fx1, fy1,
                Math.max(dist1, dist2)
                , properties.getFromX1() == properties.getToX1());
        return null;
    }
}
