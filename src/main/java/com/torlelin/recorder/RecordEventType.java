/*
 * Kinds of recorded events; MouseRecorder emits every value except Scene and Launch.
 */
package com.torlelin.recorder;

public enum RecordEventType {
	MouseMoved, MouseClicked, MouseUp, MouseDown, MouseDoubleClick, KeyPress, KeyDown, KeyUp, MouseWheel, Scene, Launch, Swipe
}
