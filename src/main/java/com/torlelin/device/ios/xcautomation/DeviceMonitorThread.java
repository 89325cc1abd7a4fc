package com.torlelin.device.ios.xcautomation;

import com.torlelin.utils.ThreadWaits;

/**
 * Asks the XCTest agent for its process id every 10 s while the connection is alive; when the
 * agent stops answering the connection is closed, so the next command starts it again.
 */
class DeviceMonitorThread extends Thread {
	private final XCAutomationConnection connection;

	DeviceMonitorThread(XCAutomationConnection connection, String name) {
		super(name);
		// A daemon thread, so monitoring does not keep the JVM running.
		setDaemon(true);
		this.connection = connection;
	}

	@Override
	public void run() {
		// Stops once the connection is dead or the thread is interrupted.
		while (connection.isAlive() && !isInterrupted()) {
			try {
				ThreadWaits.sleep(10000L);
			} catch (Exception e) {
				// interrupted by close
				return;
			}
			// Checked again after the sleep, because the connection may have closed during it.
			if (!connection.isAlive() || isInterrupted()) {
				return;
			}
			try {
				// Any failure or a missing answer within 1000 counts as the agent not answering.
				connection.executeCommand("{\"command\":\"pid\"}", 1000);
			} catch (Exception e) {
				XCAutomationConnection._log.warn("XCTest agent of " + connection.deviceId + " stopped answering", e);
				// Closing makes the next command open a new connection; this monitor ends here.
				connection.close();
				return;
			}
		}
	}
}
