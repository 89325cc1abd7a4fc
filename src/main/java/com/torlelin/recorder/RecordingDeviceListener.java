/*
 * Receives every device event but acts only on restarts: if the restarted device is the one being
 * recorded and a script recording is running, it stops that recording.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;

import imagestudio.scriptbuilder.ScriptBuilder;

class RecordingDeviceListener implements DeviceListener {

	final RecordingManager outer;

	RecordingDeviceListener(RecordingManager outer) {
		this.outer = outer;
	}

	@Override
	public void onStart(Device device) {
	}

	@Override
	public void onStop(Device device) {
	}

	@Override
	public void onError(Device device) {
	}
	
	@Override
	public void onRestart(Device device) {
		AbstractDevice dev = outer.getDevice();
		// Devices are matched by their info name, not by object identity, so a different object
		// for the same device still matches.
		if (device != null && dev != null && ScriptBuilder.getInstance().isRecording() && device.getDeviceInfo().getName().equals(dev.getDeviceInfo().getName())) {
			ScriptBuilder.getInstance().stopRecording();
		}
		
	}

	@Override
	public void onEvent(Device device, DeviceStatus newStatus) {
	}
}
