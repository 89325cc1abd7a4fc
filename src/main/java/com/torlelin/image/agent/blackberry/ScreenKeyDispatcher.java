/*
 * Forwards keyboard events from any window to the device while this frame is active and has a
 * session. Presses send arrows as full arrow presses, F9 as a click and other keys as keydown;
 * releases record the key and send keyup for non-arrow keys. It always returns false, so events
 * continue through normal Swing dispatch.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.KeyEventDispatcher;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

class ScreenKeyDispatcher implements KeyEventDispatcher
{
	final BlackberryScreenFrame frame;

	ScreenKeyDispatcher(BlackberryScreenFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		if (!frame.isActive())
			return false;
		if (frame.session == null)
			return false;

		// Modifier flags come from the current event and go with each key sent.
		int flags = frame.session.getConnection().getModifierFlags((InputEvent) e);

		if (e.getID() == KeyEvent.KEY_PRESSED) {
			int code = e.getKeyCode();
			char c = e.getKeyChar();
			code = frame.session.getConnection().mapDigitToKey(code, c);
			// Alt is sent to the device as its own key code
			if (code == KeyEvent.VK_ALT) {
				code = 16842752;
			}

			if (frame.session.getConnection().isArrowKey(code))
				frame.session.getConnection().pressArrowKey(code, flags);
			else if (code == KeyEvent.VK_F9) {
				frame.session.getConnection().sendClick();
			} else {
				frame.session.getConnection().sendKeyEvent("keydown", code, flags);
			}
		}
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			int code = e.getKeyCode();
			char c = e.getKeyChar();
			code = frame.session.getConnection().mapDigitToKey(code, c);
			// Alt is sent to the device as its own key code
			if (code == KeyEvent.VK_ALT) {
				code = 16842752;
			}
			// Recording happens on release, skips Shift alone, and uses the original key code and
			// character rather than the mapped code.
			if (frame.getKeyRecorder() != null) {
				if (e.getKeyCode() != KeyEvent.VK_SHIFT)
					frame.getKeyRecorder().recordKey(e.getKeyCode(), new String(new char[] { e.getKeyChar() }));
			}

			// Arrow keys were sent whole on press, so they get no keyup.
			if (!frame.session.getConnection().isArrowKey(code)) {
				frame.session.getConnection().sendKeyEvent("keyup", code, flags);
			}
		}
		return false;
	}
}
