package com.torlelin.image.agent.commands.multitouch.generic.events;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.ElementPositionResolver;
import com.torlelin.image.agent.commands.multitouch.generic.EventType;

/**
 * An event that does not require an exact place anchor to perform.
 *
 * Such event will be UI independent, for example a wait command.
 *
 * We don't expect this event to be resolved into a coordinate event, as it
 * does not require screen coordinates.
 *
 * Attempt to resolve this event into a coordinate event will result with an internal exception.
 *
 */
public class CoordinateIndependentEvent extends GestureEvent {

    public CoordinateIndependentEvent(int finger, EventType eventType) {
        super(finger, eventType);
    }

    /**
     * @throws InternalException error - cannot convert to coordinate event
     * @return CoordinateEvent
     */
    @Override
    public CoordinateEvent resolve(ElementPositionResolver r) {
        // Callers must check isIndependentOfCoordinate first, as MultiGesture.resolve does,
        // instead of calling resolve.
        throw new InternalException(null, "Error - trying to convert coordinate independent event",
                InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean isIndependentOfCoordinate() {
        return true;
    }

    @Override
    public String toString() {
        // Doing super to keep consistent toString()
        return super.toString() + " Independent of coordinate";
    }
}
