package com.torlelin.image.agent.commands.multitouch.generic.events;

import com.torlelin.image.agent.ElementPositionResolver;
import com.torlelin.image.agent.commands.multitouch.generic.EventType;

public class ZoneOffsetEvent extends ZoneEvent {

    private final int offsetX;
    private final int offsetY;

    public ZoneOffsetEvent(String zone, String element, int elementIndex, int offsetX, int offsetY, int finger, EventType eventType) {
        super(zone, element, elementIndex, finger, eventType);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Resolve the zone to a coordinate, then add the offset and produce a single event at the new location
     * @return event with fixed coordinate, including offset
     */
    @Override
    public CoordinateEvent resolve(ElementPositionResolver r) {
        CoordinateEvent baseLocation = super.resolve(r);
        // Offset is added after the zone lookup; zone at 100,200 with offset -20,5 gives 80,205,
        // and a result below zero throws.
        return new CoordinateEvent(baseLocation.x + offsetX, baseLocation.y + offsetY,
                fingerIndex, type);
    }

    @Override
    public String toString() {
        return super.toString() + " With offset " + offsetX + ", " + offsetY;
    }
}
