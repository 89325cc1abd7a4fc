/*
 * Kinds of gesture event, each carrying a readable label that toString returns, so logs print
 * "touch down" rather than TOUCH_DOWN.
 */
package com.torlelin.image.agent.commands.multitouch.generic;

public enum EventType {
    TOUCH_DOWN("touch down"),
    TOUCH_MOVE("touch move"),
    TOUCH_UP("touch up"),
    CLICK("click"),
    SWIPE("swipe"),
    WAIT("wait");

    String name;

    EventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
