package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Unlocks the device screen.
 */
public class UnlockHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Delegated entirely to the api's Unlock action.
		api.deviceAction("Unlock");
	}
}
