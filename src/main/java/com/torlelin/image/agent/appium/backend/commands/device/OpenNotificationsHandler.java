package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Pulls the notification shade down from the top edge of the screen.
 */
public class OpenNotificationsHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// The direction and numbers go to the api's swipe unchanged.
		api.swipe("Up", 0, 500);
	}
}
