package com.torlelin.image.agent.commands.multitouch.generic.events;

import com.torlelin.image.agent.ElementPositionResolver;
import com.torlelin.image.agent.commands.multitouch.generic.EventType;

import java.awt.Point;

/**
 * An event to be executed in a specific area, marked as a zone.
 *
 * The event must first be resolved into a coordinate
 */
public class ZoneEvent extends GestureEvent {

    /**
     * Stored lower-cased, so zone names passed to the resolver are always lower case; a null zone fails in
     * the constructor.
     */
    private final String zone;
    private final String element;
    private final int elementIndex;

    public ZoneEvent(String zone, String element, int elementIndex, int finger, EventType eventType) {
        super(finger, eventType);
        this.zone = zone.toLowerCase();
        this.element = element;
        this.elementIndex = elementIndex;
    }

    /**
     * Look for the current location of this GestureEvent zone in screen:
     * Find its exact point of action in screen coordinates.
     * @return this event resolved into a coordinate event
     */
    @Override
    public CoordinateEvent resolve(ElementPositionResolver r) {
        // The position is looked up each time resolve is called, so results follow the current
        // screen state.
        Point position = r.getPosition(getZone(), getElement(), getElementIndex());
        // Throws IllegalArgumentException if the located position has a negative coordinate.
        return new CoordinateEvent(position.x, position.y, fingerIndex, type);
    }

    public String getZone() {
        return zone;
    }

    public String getElement() {
        return element;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    @Override
    public String toString() {
        return super.toString() + " Zone " + zone + ", element: " + element + ", index: " + elementIndex;
    }
}
