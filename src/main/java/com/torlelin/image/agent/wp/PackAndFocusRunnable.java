package com.torlelin.image.agent.wp;

/**
 * Lays the dialog out for its new size and brings it to the front.
 */
class PackAndFocusRunnable implements Runnable {
	final WPScreenDialog owner;

	PackAndFocusRunnable(WPScreenDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// pack comes first so the dialog is brought forward at its new size.
		owner.pack();
		owner.toFront();
		owner.requestFocus();
	}
}
