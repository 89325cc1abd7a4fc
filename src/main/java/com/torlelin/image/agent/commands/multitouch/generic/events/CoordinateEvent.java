/*
 * Gesture event pinned to a fixed screen point of zero or more on each axis. Resolving returns the
 * event itself. Converting passes the point through a CoordinateConverter and builds a new event
 * with the same finger and type.
 */
package com.torlelin.image.agent.commands.multitouch.generic.events;

import com.torlelin.image.agent.ElementPositionResolver;
import com.torlelin.image.agent.commands.multitouch.generic.CoordinateConverter;
import com.torlelin.image.agent.commands.multitouch.generic.EventType;

import java.awt.Point;

/**
 * An exact coordinate anchor to run a multi touch event
 */
public class CoordinateEvent extends GestureEvent {

    /**
     * Package-private so ZoneOffsetEvent, in the same package, can read a resolved point and add
     * its offset to it.
     */
    final int x;
    final int y;

    public CoordinateEvent(int x, int y, int finger, EventType eventType) {
        super(finger, eventType);
        // Any negative result, such as a zone point (5, 5) with offset -10, 0, fails here when the
        // event is built.
        if (x < 0 || y < 0) {
            throw new IllegalArgumentException("Coordinates must be non-negative - " +
                    "x=" + x + ", y=" + y + ".", null);
        }
        this.x = x;
        this.y = y;
    }

    /**
     * Always resolves into this - already a coordinate
     * @return this
     */
    @Override
    public CoordinateEvent resolve(ElementPositionResolver r) {
        return this;
    }

    @Override
    public Point getPosition() {
        return new Point(x, y);
    }

    @Override
    public GestureEvent convert(CoordinateConverter converter) {
        // The current event is left unchanged, and a converter that returns a negative coordinate
        // makes the new event's constructor throw.
        Point convert = converter.convert(new Point(x, y));
        return new CoordinateEvent(convert.x, convert.y, fingerIndex, getType());
    }

    @Override
    public String toString() {
        return super.toString() + " Coordinates: " + x + ", " + y;
    }
}
