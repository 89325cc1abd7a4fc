/*
 * Product-specific settings that register themselves as the shared instance when constructed, use
 * the data directory as the config location and provide no device settings.
 */
package com.torlelin.device.ios.profile.devportal.cli.config;

import com.torlelin.settings.DeviceSettings;

public class ProductSettings extends com.torlelin.settings.ProductSettings {

	public ProductSettings(String productName) {
		PRODUCT_NAME = productName;
		configFile = getDataDir();

		setInstance(this);
	}

	@Override
	public DeviceSettings getDeviceSettings() {
		return null;
	}

}
