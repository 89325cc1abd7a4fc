package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.DeviceFrame;

/**
 * Tells the dialog, twice a second, when the device's screen starts or stops giving frames, as a
 * screen reader's result. Ends when interrupted.
 */
class LandscapeEnablerThread extends Thread {
	final WPScreenDialog owner;

	LandscapeEnablerThread(WPScreenDialog owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public void run() {
		// Null at first, so the first poll always reports, whatever the state.
		Boolean connected = null;
		while (!isInterrupted()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			DeviceFrame frame = owner.screenModel == null ? null : owner.screenModel.createScreen(false);
			boolean now = frame != null;
			// Null is checked first, so comparing the Boolean with now cannot throw.
			if (connected == null || connected != now) {
				connected = now;
				owner.onReaderResult(owner.getDevice(), now);
			}
		}
	}
}
