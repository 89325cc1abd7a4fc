/*
 * Enumerates the kinds of recorded user action, from clicks to pinches.
 */
package com.torlelin.recorder;

public enum ActionType {
	SET_TITLE, CLICK, CLICK_COOR, SEND_TEXT, DEVICE_ACTION, DRAG, ANALYZE, LAUNCH, SWIPE, PINCH
}
