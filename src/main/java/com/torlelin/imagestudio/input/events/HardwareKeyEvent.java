package com.torlelin.imagestudio.input.events;

import com.torlelin.image.agent.HardwareKey;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A press (MOUSE_PRESSED) or release (MOUSE_RELEASED) of a device's hardware key.
 */
public class HardwareKeyEvent extends MouseEvent {

	public final HardwareKey hardwareKey;

	public HardwareKeyEvent(Component source, int id, HardwareKey hardwareKey) {
		// Position and modifiers are zero and the click count is one. Only the id and the key
		// carry meaning.
		super(source, id, System.currentTimeMillis(), 0, 0, 0, 1, false);
		this.hardwareKey = hardwareKey;
	}
}
