package com.torlelin.image.agent.wp;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stops the dialog's landscape thread when the dialog closes.
 */
class ScreenWindowListener extends WindowAdapter {
	final WPScreenDialog owner;

	ScreenWindowListener(WPScreenDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		// getAndSet makes sure the thread is interrupted once, even if the close event comes
		// twice.
		Thread t = owner.landscapeThread.getAndSet(null);
		if (t != null)
			t.interrupt();
	}
}
