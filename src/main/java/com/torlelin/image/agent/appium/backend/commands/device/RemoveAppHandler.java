package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Uninstalls the app named by "bundleId".
 */
public class RemoveAppHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Passed straight to the api's uninstall.
		api.uninstall(getStringParam("bundleId"));
	}
}
