/*
 * Background thread that polls an IosInjector once a second and starts a reconnect when the link
 * looks dead. Each pass stops if the injector is finished or closed, or if it has installed a
 * different monitor thread. Otherwise it checks the instrumentation reader for an 11-second gap in
 * images; if that reader is not active, it checks the screenshot supplier's device port; if
 * neither is active, it reconnects at once. Reconnecting calls init in a bounded retry loop, and
 * the watchdog thread then ends.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.utils.ThreadWaits;

public class ConnectionWatchdog extends Thread {

	final IosInjector connection;

	public ConnectionWatchdog(IosInjector connection) {
		this.connection = connection;
		// watchdogCount is a counter kept on the injector, so each watchdog of that injector gets
		// a distinct thread name.
		setName("ReaderWatchDog-" + connection.watchdogCount++);
	}

	/**
	 * When false, the checks still run but no reinit is attempted; in the instrumentation and
	 * fallback branches the thread still exits.
	 */
	private volatile boolean enabled = true;

	@Override
	public void run() {
		IosInjector._log.info("Connection watchdog for " + connection.deviceInfo.getSerialNumber() + " running.");
		outer: while (true) {
			// A watchdog that has been replaced as monitorThread stops polling, so only the
			// current one acts on the injector.
			if (connection.finished || connection.monitorThread != this) {
				break;
			}
			if (connection.closed) {
				break;
			}
			// check instrumentation connection & timeouts
			if (connection.instrumentationThread != null && !connection.instrumentationThread.stop) {

				if (!checkImageTimeout()) {
					// reconnect
					if (enabled) {
						reinitInjector();
					}
					break outer;
				}
			} else if (connection.isScreenshotSupplierRunning()) {
				// Reconnect only when no other reconnect is in progress and the device port check
				// succeeds; otherwise keep polling.
				if (!connection.reconnecting && isPortOpen() && enabled) {
					// reconnect
					reinitInjector();
					break outer;
				}
			} else {

				if (enabled) {
					reinitInjector();
				}
				break outer;
			}

			// A healthy pass resets the attempt count that reinitInjector caps at RETRY_COUNT.
			connection.callCounter.set(0);

			try {
				sleep(1 * 1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		IosInjector._log.info("Connection watchdog for " + connection.deviceInfo.getSerialNumber() + " exiting.");
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Retries connection.init for up to 10 × 2000 ms = 20 s, sleeping 2 s after each failure; the
	 * first success ends the loop. callCounter is only reset by a healthy polling pass, so once 10
	 * attempts build up without one, further calls return at once.
	 */
	protected void reinitInjector() {
		int RETRY_COUNT = 10;
		int RETRY_PERIOD = 2000;

		long reinitEndTime = System.currentTimeMillis() + RETRY_COUNT * RETRY_PERIOD;

		while (System.currentTimeMillis() < reinitEndTime) {
			if (connection.finished || connection.monitorThread != this) {
				break;
			}

			if (connection.closed) {
				break;
			}
			if (connection.callCounter.get() >= RETRY_COUNT) {
				break;
			}

			try {
				IosInjector._log.info("Trying to re-init injector.");

				connection.callCounter.incrementAndGet();
				connection.init(RETRY_PERIOD);
				break;
			} catch (Exception e) {
				IosInjector._log.warn("Could not re-init injector.", e);
				ThreadWaits.sleep(RETRY_PERIOD);
			}
		}
	}

	private boolean isPortOpen() {
		return connection.getUiAutomation()
				.checkPortOnDevice(connection.transform(Port.OLD_UI).getPort());
	}

	private boolean checkImageTimeout() {
		// Example: last frame at t=0 and now t=11500 ms gives 11500 > 11000, so the socket is
		// closed. A value of appChangeTime <= 0 turns the check off, and setting it to -1 keeps it
		// from firing again until the reader records a new time.
		if (connection.appChangeTime > 0 && System.currentTimeMillis() - connection.appChangeTime > 11 * 1000) {
			IosInjector._log.warn("iOS instrumentationClient watchdog: no images for 11 sec, closing connection");
			connection.appChangeTime = -1;
			connection.closeSocket(null, false);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Setting finished stops both loops at their next check; interrupt wakes the 1 s sleep so the
	 * thread exits promptly.
	 */
	public void finish() {
		connection.finished = true;
		interrupt();
	}
}
