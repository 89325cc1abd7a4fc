/*
 * Singleton PortFactoryProvider that maps each DeviceType to a registered UiPortFactory. It also
 * holds a replaceable global provider, set and read through an AtomicFlag. In legacy mode,
 * getFactory ignores the map and returns a new UilessUiPortFactory. Otherwise the device's type
 * must already be registered, or an InternalException is thrown.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.AtomicFlag;

import java.util.HashMap;

public class UiPortRegistry implements PortFactoryProvider {

	private static UiPortRegistry instance = new UiPortRegistry();
	private static AtomicFlag<PortFactoryProvider> provider = new AtomicFlag<PortFactoryProvider>();
	private HashMap<DeviceType, UiPortFactory> factories = new HashMap<DeviceType, UiPortFactory>();

	public static void setProvider(PortFactoryProvider provider) {
		UiPortRegistry.provider.set(provider);
	}

	public static UiPortRegistry getInstance() {
		return instance;
	}

	public static PortFactoryProvider getProvider() {
		return provider.get();
	}

	private UiPortRegistry() {
	}

	@Override
	public UiPortFactory getFactory(Device device) {
		if (StudioConfig.legacyMode) {
			return new UilessUiPortFactory(this);
		} else {
			if (!factories.containsKey(device.getDeviceInfo().getDeviceType())) {
				throw new InternalException(null, "Device factory could not be found for: "
						+ device.getDeviceInfo().getDeviceType(), InternalException.INTERNAL_ERROR);
			}
			return factories.get(device.getDeviceInfo().getDeviceType());
		}
	}

	public void registerFactory(DeviceType deviceType, UiPortFactory factory) {
		// A later registration for the same type replaces the earlier factory.
		factories.put(deviceType, factory);
	}

}
