/*
 * One key name plus whether Shift is held; the single-argument constructor sets Shift to false.
 */
package com.torlelin.recorder;

public class KeyPress {
	public String key;
	public boolean shiftPressed = false;

	public KeyPress(String c, boolean shiftPressed) {
		key = c;
		this.shiftPressed = shiftPressed;
	}

	public KeyPress(String c) {
		this(c, false);
	}
}
