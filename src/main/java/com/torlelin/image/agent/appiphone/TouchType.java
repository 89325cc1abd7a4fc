/*
 * Kinds of touch event that TouchRecorder records and replays.
 */
package com.torlelin.image.agent.appiphone;

public enum TouchType {
    TOUCH_DOWN,
    TOUCH_UP,
    TOUCH_MOVE
}
