/*
 * Puts a device screen into a 3-second update mode after three minutes without a wake call, and
 * restores RATE_500 on demand. startMonitoring stores the listener, starts the stopwatch and
 * launches a WakeMonitorThread. That thread reads clock, screenSleeping and stop from this object
 * and calls sleepScreen. wakeScreen sends an event only when the screen is sleeping, but it always
 * restarts the clock, so each call postpones the next sleep by another 180000 ms. Until
 * startMonitoring runs, screenPort is null and neither method sends anything.
 */
package com.torlelin.device;

import com.torlelin.utils.Stopwatch;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class WakeController {

	protected static Logger _log = Logger.getLogger(WakeController.class);

	private final long wakeTimeout = 3 * 60 * 1000;

	final Stopwatch clock = new Stopwatch();

	final String deviceName;
	private final String serialNumber;

	private DeviceEventListener screenPort = null;

	boolean screenSleeping = false;

	boolean stop = false;

	public WakeController(BaseDevice device) {
		this.deviceName = device.getName();
		this.serialNumber = device.getSerialNumber();
	}

	public void stop() {
		stop = true;
	}

	public WakeController startMonitoring(DeviceEventListener screenPort) {

		this.screenPort = screenPort;
		clock.start();

		Thread t = new WakeMonitorThread(this, screenPort);
		t.setName(this.serialNumber + " wake monitor");
		t.start();

		return this;

	}

	public void wakeScreen() {
		if (screenPort != null) {
			if (screenSleeping) {
				try {
					screenPort.onDeviceEvent(com.torlelin.device.android.ScreenMode.RATE_500);
					screenSleeping = false;
					_log.info("The screen of device " + deviceName + " was waken");
				} catch (IOException e) {
					_log.error("Failed to wake the screen of device " + deviceName, e);
					throw new RuntimeException(e.getMessage());
				}
			}
		}
		clock.restart();
	}

	@SneakyThrows
	final void sleepScreen() {
		if (screenPort != null) {
			if (!screenSleeping) {

				try {
					screenPort.onDeviceEvent(com.torlelin.device.android.ScreenMode.RATE_3000);
					screenSleeping = true;
					_log.info(" The screen of device " + deviceName + " was set to sleep (screen every 3 seconds)");
				} catch (IOException e) {
					_log.error("Failed to make asleep the screen of device " + deviceName, e);
					// @SneakyThrows lets the checked IOException pass undeclared. The monitor
					// thread catches it and stops.
					throw e;
				}
			}
		}
	}

}
