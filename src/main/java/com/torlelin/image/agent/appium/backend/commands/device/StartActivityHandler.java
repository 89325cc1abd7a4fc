package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Launches "appPackage/appActivity", stopping the app first unless dontStopAppOnReset is true.
 */
public class StartActivityHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		String component = getStringParam("appPackage") + "/" + getStringParam("appActivity");
		// An absent flag means the app is stopped before launch.
		boolean dontStop = params.get("dontStopAppOnReset") != null && getBooleanParam("dontStopAppOnReset");
		// The final argument is true unless dontStopAppOnReset is set.
		api.launch(component, false, !dontStop);
	}
}
