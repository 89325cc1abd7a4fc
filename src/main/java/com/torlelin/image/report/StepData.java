package com.torlelin.image.report;

import com.torlelin.device.Device;

/**
 * A capture of one device for the step with the given id, to be added to that step's row.
 */
public class StepData {
	public final int stepId;
	public final String description;
	public final String deviceSerialNumber;
	public final CaptureSelection screenshot;

	public StepData(int stepId, String description, Device device, CaptureSelection screenshot) {
		this.stepId = stepId;
		this.description = description;
		// Null when there is no device or no device info.
		this.deviceSerialNumber = device == null || device.getDeviceInfo() == null ? null
				: device.getDeviceInfo().getSerialNumber();
		this.screenshot = screenshot;
	}
}
