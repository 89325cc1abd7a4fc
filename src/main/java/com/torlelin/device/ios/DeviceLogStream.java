package com.torlelin.device.ios;

/**
 * The system log of a USB device, read through the native library.
 */
class DeviceLogStream extends ScreenClientRegistry {

	private final String deviceId;

	DeviceLogStream(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	protected void init() {
		// Starts the log capture early; the text returned here is dropped, so getStream only
		// yields later lines.
		IosDeviceManager.forDevice(deviceId).readSyslog();
	}

	@Override
	public Object getStream() {
		return IosDeviceManager.forDevice(deviceId).readSyslog();
	}

	@Override
	protected boolean close() {
		IosDeviceManager.closeInstruments(deviceId);
		return true;
	}
}
