package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Returns the name of the application in the foreground.
 */
public class CurrentActivityHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Only the "text" entry of the reply is returned.
		setResult(api.getCurrentApplicationName().get("text"));
	}
}
