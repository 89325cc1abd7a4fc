/*
 * Ties the key dispatcher's lifetime to the completion popup: the dispatcher is registered with
 * the current keyboard focus manager just before the popup shows, and removed when the popup hides
 * or is cancelled.
 */
package com.torlelin.lcmt.completion;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuKeyHandler implements PopupMenuListener {

	/**
	 * Created once per popup so the same instance can be removed later; only removing that exact
	 * instance unregisters it.
	 */
	KeyEventDispatcher keyDispatcher;
	final JPopupMenu menu;
	final AutoCompleteTask task;

	PopupMenuKeyHandler(AutoCompleteTask task, JPopupMenu menu) {
		this.task = task;
		this.menu = menu;
		this.keyDispatcher = new PopupKeyDispatcher(this);
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(keyDispatcher);
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(keyDispatcher);
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
		// Hide and cancel may both fire; removing a dispatcher that is no longer registered
		// changes nothing.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.removeKeyEventDispatcher(keyDispatcher);
	}

}
