/*
 * Polls its WakeController once a second until stop is set. It sleeps the screen when the
 * stopwatch passes 180000 ms while the screen is awake.
 */
package com.torlelin.device;

import com.torlelin.utils.ThreadWaits;

class WakeMonitorThread extends Thread {

	final WakeController owner;

	final DeviceEventListener screenPort;

	WakeMonitorThread(WakeController owner, DeviceEventListener screenPort) {
		this.owner = owner;
		this.screenPort = screenPort;
	}

	@Override
	public void run() {

		WakeController._log.info("The wake monitor of " + owner.deviceName + " has started");

		while (!owner.stop) {

			// put the screen to sleep after three minutes without a wake call
			if (screenPort != null && !owner.screenSleeping && owner.clock.getTime() > 180000L) {
				try {
					owner.sleepScreen();
					// Rechecks at once. screenSleeping is now true, so the loop falls through to
					// the one-second wait.
					continue;
				} catch (Exception e) {
					// A failure to sleep the screen ends monitoring for good.
					break;
				}
			}
			ThreadWaits.sleep(1000L);
		}

	}

}
