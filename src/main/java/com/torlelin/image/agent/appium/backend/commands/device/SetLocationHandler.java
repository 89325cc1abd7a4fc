package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;

/**
 * Sets the device's GPS location from {"location": {"latitude": .., "longitude": ..}}.
 */
public class SetLocationHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		Map<String, Object> location = getMapParam("location");
		// Both keys must be present. The numbers are passed as their string forms.
		api.setLocation(location.get("latitude").toString(), location.get("longitude").toString());
	}
}
