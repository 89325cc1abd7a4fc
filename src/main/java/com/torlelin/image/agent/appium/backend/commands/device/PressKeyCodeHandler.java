package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Sends an Android key event by its key code through the device shell; the metastate is not
 * applied.
 */
public class PressKeyCodeHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Only the key code reaches the shell command.
		api.run("input keyevent " + getInt("keycode"));
	}
}
