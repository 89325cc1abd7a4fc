package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceController;

/**
 * One-shot thread that reads the port number as the orientation. The fields are volatile, so
 * the polling thread sees the updates.
 */
class OrientationDetector extends Thread {
	private volatile int orientation = 0;
	private volatile boolean detected = false;
	DeviceController device;
	final ScreenOrientation owner;

	public OrientationDetector(final ScreenOrientation owner, DeviceController dev) {
		super();
		this.owner = owner;
		this.device = dev;
	}

	@Override
	public void run() {
		orientation = device.getPortNumber();
		// Set after orientation, so that a reader which sees detected also gets the port value.
		detected = true;
	}

	/**
	 * @return the detected
	 */
	public boolean isDetected() {
		return detected;
	}

	/**
	 * @return the orientation
	 */
	public int getOrientation() {
		return orientation;
	}
}
