/*
 * Routes keys while the completion popup is open. Arrow keys go to the menu, Enter goes to the
 * menu and then to the text field before the popup is hidden, and all other keys go to the text
 * field so typing continues. Every branch returns true, which ends normal dispatch, so the focused
 * component does not get the key again.
 */
package com.torlelin.lcmt.completion;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

class PopupKeyDispatcher implements KeyEventDispatcher {

	final PopupMenuKeyHandler popupHandler;

	PopupKeyDispatcher(PopupMenuKeyHandler popupHandler) {
		this.popupHandler = popupHandler;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int keyCode = e.getKeyCode();
		switch (keyCode) {
			// The menu gets Enter first and the field second; the field's action listeners then
			// run with the same event.
			case KeyEvent.VK_ENTER:
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.redispatchEvent(popupHandler.menu, e);
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.redispatchEvent(popupHandler.task.owner.textField, e);

				popupHandler.menu.setVisible(false);
				// Returning true consumes Enter so the field does not receive it a second time.
				return true;

			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.redispatchEvent(popupHandler.menu, e);
				return true;
			default:
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.redispatchEvent(popupHandler.task.owner.textField, e);
				return true;
		}
	}

}
