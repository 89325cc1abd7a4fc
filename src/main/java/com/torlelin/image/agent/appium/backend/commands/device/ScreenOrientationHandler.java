package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Returns LANDSCAPE or PORTRAIT from the device's "orientation" property.
 */
public class ScreenOrientationHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Uppercases whatever the property holds, so landscape becomes LANDSCAPE.
		setResult(String.valueOf(api.getDeviceProperty("orientation").get("text")).toUpperCase());
	}
}
