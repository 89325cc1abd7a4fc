package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Returns the context name of the session's current locator target.
 */
public class CurrentContextHandleHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// Answers the canonical name, not the alias used to switch.
		setResult(platform.getTarget().getAppType().appName);
	}
}
