package com.torlelin.image.agent.commands.multitouch.generic.events;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.ElementPositionResolver;
import com.torlelin.image.agent.commands.multitouch.generic.CoordinateConverter;
import com.torlelin.image.agent.commands.multitouch.generic.EventType;

import java.awt.Point;

/**
 * A GestureEvent represents a single multi touch event, to be performed
 * as part of a multi touch gesture.
 *
 * A full MultiGesture should be made of several GestureEvents
 *
 * The event might be anchored on a location (coordinate) or on a zone
 *
 * Producing the final coordinate event is based on the specific Event implementation.
 */
public abstract class GestureEvent {

    protected final int fingerIndex;
    protected final EventType type;

    /**
     * Base for all events: holds the finger index and event type; subclasses add a position, a
     * zone or a wait time.
     */
    public GestureEvent(int fingerIndex, EventType type) {
        this.fingerIndex = fingerIndex;
        this.type = type;
    }

    /**
     * Convert this event into a CoordinateEvent.
     * For coordinate event this will return a similar object, but for other implementation
     * this will produce a new one as part of their functionality.
     *
     * @return CoordinateEvent at a given coordinate
     */
    public abstract CoordinateEvent resolve(ElementPositionResolver r);

    public EventType getType() {
        return type;
    }

    public int getFingerIndex() {
        return fingerIndex;
    }

    /**
     * Overridden to true only by coordinate independent events; MultiGesture.resolve relies on it
     * to skip resolving them.
     */
    public boolean isIndependentOfCoordinate() {
        return false;
    }

    /**
     * Only CoordinateEvent provides a position, so events must be resolved before a builder asks
     * for one.
     */
    public Point getPosition() {
        throw new InternalException(null, "No position available for this ui event (" + getClass().getName() + ")",
                InternalException.INTERNAL_ERROR);
    }

    /**
     * Events without a position are returned unchanged by default.
     */
    public GestureEvent convert(CoordinateConverter converter) {
        return this;
    }

    @Override
    public String toString() {
        return type + " event with finger " + fingerIndex;
    }
}
