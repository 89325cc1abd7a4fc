/*
 * Wraps an AWT key event as a device action: typed keys become KeyType actions, pressed keys
 * become enabled ActionKey actions, and a null event defaults to KeyType. performAction sends WP8
 * events through a dedicated sender and all others through dispatch, which picks the device call
 * by key code.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.image.agent.wp.WPKeyEventSender;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class KeyAction extends InputAction {

	private char keyChar;

	public KeyAction(Device dev, InputEvent ev) {
		super(dev, ev);
		// A null event yields KeyType with keyChar left at the default char value.
		if (ev == null) {
			type = DeviceActionType.KeyType;
		} else {
			keyChar = ((KeyEvent) ev).getKeyChar();
			// Other event IDs, such as KEY_RELEASED, leave type unchanged from the superclass.
			if (ev.getID() == KeyEvent.KEY_TYPED) {
				type = DeviceActionType.KeyType;
			} else if (ev.getID() == KeyEvent.KEY_PRESSED) {
				type = DeviceActionType.ActionKey;
				enabled = true;
			}
		}
	}

	public char getChar() {
		return keyChar;
	}

	@Override
	public boolean dispatch(Device dev) {
		// A KeyType action with no event sends nothing and still reports true at the end.
		if (type == DeviceActionType.KeyType && event != null) {
			try {
				dev.sendKey((KeyEvent) event);
			} catch (Exception e) {
				return false;
			}
		} else if (type == DeviceActionType.ActionKey) {
			try {
				// Enter is sent to the device as a key; Escape resets the device only on
				// ExtendedDeviceController instances, and otherwise falls through to the trace.
				if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ENTER) {
						dev.sendKey((KeyEvent) event);
						return true;
				}
				else if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ESCAPE && dev instanceof ExtendedDeviceController) {
					dev.reset();
					return true;
				}
				else if (((KeyEvent) event).getKeyCode() != KeyEvent.VK_SHIFT){
					dev.getTrace().onKeyEvent((KeyEvent) event);
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean performAction() {
		if (resolveDevice().getDeviceType() == DeviceType.WP8){
			sendWpKeyEvent();
			return true;
		}
		return dispatch(resolveDevice());	
	}
	
	private void sendWpKeyEvent(){
		final KeyEvent et = (KeyEvent) getEvent();
		WPKeyEventSender sendEvent = new WPKeyEventSender(resolveDevice(), et);
		sendEvent.process();
	}
}
