/*
 * Shakes the device through the api, reading no parameters and setting no result.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ShakeCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		api.shake();
	}
}
