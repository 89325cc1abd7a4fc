package com.torlelin.image.agent.wp;

import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;

import java.awt.event.KeyEvent;

/**
 * Sends a key typed on the Windows Phone device window to the device: Escape as the Back key, a
 * typed character (Enter and Backspace included) as text. Other keys are not sent.
 */
public class WPKeyEventSender {
	private final Device device;
	private final KeyEvent event;

	public WPKeyEventSender(Device device, KeyEvent event) {
		this.device = device;
		this.event = event;
	}

	/**
	 * Returns true only when the device took the key. Returns false for a device that is not a
	 * WPDeviceImpl, and for keys with no character.
	 */
	public boolean process() {
		if (!(device instanceof WPDeviceImpl)) {
			return false;
		}
		WPDeviceImpl wp = (WPDeviceImpl) device;
		// Escape is checked before the character test because Escape also carries a defined key
		// char. Without this order it would be sent as text.
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
			return wp.clickButton(HardwareKey.Back);
		}
		if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
			return wp.sendText(String.valueOf(event.getKeyChar()));
		}
		return false;
	}
}
