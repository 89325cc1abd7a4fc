package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Hides the on-screen keyboard.
 */
public class HideKeyboardHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Delegated entirely to the api's closeKeyboard.
		api.closeKeyboard();
	}
}
