/*
 * Forwards cloud server device events for WP8 devices to the manager's addDevice and removeDevice;
 * other device types are ignored.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.image.agent.cloud2.CloudServerEventListener;

class WPDeviceListener implements CloudServerEventListener {
	
	final WPDeviceManager manager;
	
	 WPDeviceListener(WPDeviceManager wpDeviceManager) {
		this.manager = wpDeviceManager;
	}

	/**
	 * Per-device listener registration is not handled here; both of these callbacks are empty.
	 */
	@Override
	public void addListener(String deviceId, CloudEvent cloudEvent) {
		
	}
	
	@Override
	public void removeListener(String deviceId, CloudEvent cloudEvent) {	
	}

	@Override
	public void onDeviceAdded(DeviceInfo deviceInfo) {
		// The device info must carry a non-null type, since equals is called on it.
		if (deviceInfo.getDeviceType().equals(DeviceType.WP8)) {
			manager.addDevice(deviceInfo);
		}
	}

	@Override
	public void onDeviceRemoved(DeviceInfo deviceInfo) {
		if (deviceInfo.getDeviceType().equals(DeviceType.WP8)) {
			manager.removeDevice(deviceInfo);
		}
	}
}
