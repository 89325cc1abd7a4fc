/*
 * Routes each logging call to the device's connection info, fetched anew on every call.
 * setDebugMode does no logging; it announces a connection change for the device, carrying the
 * flag, through the shared screen listener registry.
 */
package com.torlelin.device;

import com.torlelin.device.screen.ScreenListenerRegistry;

public class DeviceLoggerAdapter implements DeviceLogger {

	Device device;

	public DeviceLoggerAdapter(Device dev) {
		this.device = dev;
	}

	@Override
	public void logMessage(String msg) {
		device.getConnectionInfo().logMessage(msg);

	}

	@Override
	public void logEvent(String eventType, String message, String reportMsg) {
		device.getConnectionInfo().logEvent(eventType, message, reportMsg);

	}

	@Override
	public void logException(String msGeneralError, String msExceptionOnDevice,
			Exception e) {
		device.getConnectionInfo().logException(msGeneralError,
				msExceptionOnDevice, e);
	}

	@Override
	public void logDetails(String msg, String value) {
		device.getConnectionInfo().logDetails(msg, value);

	}

	@Override
	public void setDebugMode(boolean debugmode) {
		ScreenListenerRegistry.INSTANCE.fireConnectionChanged(device, debugmode);
	}

}
