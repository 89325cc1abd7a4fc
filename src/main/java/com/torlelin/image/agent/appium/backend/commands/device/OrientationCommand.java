package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Changes the orientation of the device to Landscape or Portrait.
 *
 */
public class OrientationCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		// Matching ignores case, and any value other than landscape or portrait is silently
		// ignored.
		String orientation = getStringParam("orientation");
		
		if ("landscape".equalsIgnoreCase(orientation)) {
			api.deviceAction("Landscape");
		} else if ("portrait".equalsIgnoreCase(orientation)) {
			api.deviceAction("Portrait");
		}

	}

}
