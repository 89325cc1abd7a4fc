package com.torlelin.image.agent.wp;

import com.torlelin.device.screen.DeviceFrame;

/**
 * Tells the dialog, twice a second, whether the device's screen is in landscape: wider than it is
 * high. Ends when interrupted.
 */
class LandscapeEnablerThread extends Thread {
	final WPScreenDialog owner;

	LandscapeEnablerThread(WPScreenDialog owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public void run() {
		Boolean landscape = null;
		while (!isInterrupted()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			DeviceFrame frame = owner.screenModel == null ? null : owner.screenModel.createScreen(false);
			if (frame != null) {
				boolean now = frame.getWidth() > frame.getHeight();
				if (landscape == null || landscape != now) {
					landscape = now;
					owner.onReaderResult(owner.getDevice(), now);
				}
			}
		}
	}
}
