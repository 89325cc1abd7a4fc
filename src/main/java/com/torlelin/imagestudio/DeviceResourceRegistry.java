package com.torlelin.imagestudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resource samples kept per device serial number; dropped when the device closes.
 */
public class DeviceResourceRegistry {
	private static final DeviceResourceRegistry instance = new DeviceResourceRegistry();
	private final Map<String, ResourceDataProvider> providers = new ConcurrentHashMap<>();

	public static DeviceResourceRegistry getInstance() {
		return instance;
	}

	public ResourceDataProvider getProvider(String serialNumber) {
		// The serial becomes the provider's data source. ConcurrentHashMap rejects a null serial.
		return providers.computeIfAbsent(serialNumber, ResourceDataProvider::new);
	}

	public void clearDevice(String serialNumber) {
		// The next getProvider for this serial starts empty.
		providers.remove(serialNumber);
	}
}
