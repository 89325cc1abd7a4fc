/*
 * Relays device events to remote debugging. An error on a device held for Appium, or else for
 * debugging, releases it. Each status event on a non-null Android device goes to the ADB forwarder
 * with its serial number. Restart, start and stop events are ignored.
 */
package com.torlelin.device.remotedebug;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;

import daemon.android.ADBForwarderHandler;

final class DeviceStatusDispatcher implements DeviceListener {
	
	@Override
	public void onError(Device device) {
		if (RemoteDebugManager.instance().isAppium(device)) {
			RemoteDebugManager.instance().handleAppiumDeviceStopped(device);
		}
		else if (RemoteDebugManager.instance().isDebugging(device)) {
			RemoteDebugManager.instance().handleDebugDeviceStopped(device);
		}
	}
	
	@Override
	public void onEvent(Device d, DeviceStatus event) {
		if (null != d && 
				d.getDeviceInfo().getDeviceType() == DeviceType.ANDROID) {
			ADBForwarderHandler.getInstance().updateStatus(
					d.getDeviceInfo().getSerialNumber(), event.toString());
		}
	}

	@Override
	public void onRestart(Device device) {
		
	}
	
	@Override
	public void onStart(Device device) {
		
	}

	@Override
	public void onStop(Device device) {
		
	}
}
