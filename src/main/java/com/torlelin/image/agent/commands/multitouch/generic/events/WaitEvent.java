/*
 * Coordinate-independent event of type WAIT that holds a pause in milliseconds for one finger. The
 * iOS builder casts to it to read that time.
 */
package com.torlelin.image.agent.commands.multitouch.generic.events;

import com.torlelin.image.agent.commands.multitouch.generic.EventType;

public class WaitEvent extends CoordinateIndependentEvent {

    private final int waitTime;

    /**
     * The time is not range-checked here; TouchPath.addWait rejects negative values later.
     */
    public WaitEvent(int finger, int waitTime) {
        super(finger, EventType.WAIT);
        this.waitTime = waitTime;
    }

    public int getWaitTime() {
        return this.waitTime;
    }

    @Override
    public String toString() {
        return super.toString() + " - wait " +
                " for " + waitTime + "ms";
    }
}
