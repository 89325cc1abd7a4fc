/*
 * Delivers one screenshot index to each listener entry that is due, catching each listener's
 * failure so later entries are still served. The finally block clears owner.notifying even when
 * iteration itself throws.
 */
package com.torlelin.device.android.minicap;

class ScreenshotNotifier implements Runnable {
	final int                          screenshotIndex;
	final MinicapClient owner;

	ScreenshotNotifier(MinicapClient outer, int screenshotOffset) {
		this.owner = outer;
		this.screenshotIndex = screenshotOffset;
	}

	@Override
	public void run() {
		int index = 0;
		try {
			for (RefreshEntry entry : owner.listeners) {
				// The counter is raised before delivery, so index-1 in the log is the zero-based
				// position of the failing entry.
				index++;
				try {
					// The time is read for each entry, so a slow delivery moves the due check for
					// the entries after it.
					long now = System.currentTimeMillis();
					if (entry.isDue(now))
						owner.deliverFrame(entry, screenshotIndex, now, true);
				}
				catch (Throwable t) {
					MinicapClient.log.error(t, "An error occurred while notifying listener#", (index-1), " about screenshot#", screenshotIndex, " of ", owner.deviceId);
				}
			}
		}
		finally {
			owner.notifying.set(false);
		}
	}
}
