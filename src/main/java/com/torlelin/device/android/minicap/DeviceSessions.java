/*
 * Lazily created singleton that forwards session creation and lookup by device id to one
 * MinicapManager, passing the product's device settings as the screen configuration when a session
 * is created.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Lazy;

public class DeviceSessions {

	private static final Lazy<DeviceSessions> INSTANCE = Lazy.of(DeviceSessions::new);
	private final SessionManager factory = new MinicapManager();

	public static DeviceSessions getInstance() {
		return INSTANCE.get();
	}

	public DeviceController createSession(String deviceId, DeviceLogger log, IDevice device) {
		return factory.createSession(deviceId, log, ProductSettings.getInstance().getDeviceSettings(), device);
	}

	public DeviceController getSession(String deviceId) {
		return factory.getSession(deviceId);
	}

	/**
	 * Does nothing when getIfPresent yields null; otherwise hands the reset to the manager.
	 */
	public static void reset() {
		DeviceSessions instance = INSTANCE.getIfPresent();
		if (instance != null) {
			instance.factory.reset();
		}
	}

	private DeviceSessions() {
	}
}
