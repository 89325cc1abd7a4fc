package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Locks the device; with a positive "seconds" it is unlocked again after that time.
 */
public class LockHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		api.deviceAction("Lock");
		// A missing seconds value, zero or a negative value leaves the device locked. Three
		// seconds sleeps 3000 ms, then unlocks.
		int seconds = params.containsKey("seconds") ? getInt("seconds") : 0;
		if (seconds > 0) {
			api.sleep(seconds * 1000);
			api.deviceAction("Unlock");
		}
	}
}
