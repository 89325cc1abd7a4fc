package com.torlelin.image.agent.commands.multitouch.generic;

import java.awt.Point;

/**
 * Coordinate converter gets a point on screen and converts it into another point.
 * It might change the value of the point, the system the point resides in, or both.
 */
public interface CoordinateConverter {
    /**
     * Implementations may return a new point or change the coordinate system; the result replaces
     * the input in CoordinateEvent.convert.
     */
    Point convert(Point point);
}
