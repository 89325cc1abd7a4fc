/*
 * Installs one UI port factory per device type into the shared UiPortRegistry when registerDrivers
 * is called.
 */
package com.torlelin.device;

public class DeviceDriverRegistry
{

	public static void registerDrivers()
	{
		final UiPortRegistry registry = UiPortRegistry.getInstance();

		registry.registerFactory(DeviceType.ANDROID, new AndroidDriverFactory());
		registry.registerFactory(DeviceType.BB, new BlackBerryDriverFactory());
		registry.registerFactory(DeviceType.WP8, new WindowsPhoneDriverFactory());
		// A single iOS factory instance serves both IOS and IOS_APP.
		final IosDriverFactory iosFactory = new IosDriverFactory();
		registry.registerFactory(DeviceType.IOS, iosFactory);
		registry.registerFactory(DeviceType.IOS_APP, iosFactory);
	}

}
