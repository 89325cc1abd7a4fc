/*
 * Internal exception with no cause, classed as a user input error, whose fixed message says
 * gesture events were added before the gesture was started.
 */
package com.torlelin.image.agent.commands.multitouch;

import com.torlelin.image.agent.InternalException;

public class GestureNotStartedException extends InternalException {

    public static final String ERROR_GESTURE_NOT_STARTED = "Gesture must be started before adding events";

    public GestureNotStartedException() {
        super(null, ERROR_GESTURE_NOT_STARTED, USER_INPUT_ERROR);
    }
}
