package com.torlelin.monitor;

/**
 * Implemented by classes willing to listen for samples coming from a specific device
 */
public interface SampleListener {
	/**
	 * Called on the thread that delivered the sample, outside the monitor's lock.
	 */
	void onSample(DeviceMonitorSample sample);
}
