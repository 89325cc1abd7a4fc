package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Returns the device's own time as the device reports it.
 */
public class DeviceTimeHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// The text goes back as the device gives it, without reformatting.
		setResult(api.getDeviceProperty("device.time").get("text"));
	}
}
