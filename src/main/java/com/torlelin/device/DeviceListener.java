/*
 * Callback contract for device lifecycle: a general status event plus separate start, stop, error
 * and restart notifications, each given the device.
 */
package com.torlelin.device;

public interface DeviceListener {
	void onEvent(Device device, DeviceStatus status);

    void onStart(Device device);

    void onStop(Device device);

    void onError(Device device);

    void onRestart(Device device);
}
