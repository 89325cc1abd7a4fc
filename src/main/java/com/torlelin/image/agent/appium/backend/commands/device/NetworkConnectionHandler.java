package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Reads the three device settings that NetworkConnectionCommand sets and returns their bit mask.
 */
public class NetworkConnectionHandler extends BaseCommand {

	private boolean isEnabled(String setting) {
		// The text is compared ignoring case; anything but "true", including a missing entry,
		// reads as off.
		return "true".equalsIgnoreCase(String.valueOf(api.getNetworkConnection(setting).get("text")));
	}

	@Override
	protected void runCommand() {
		// Airplane mode answers 1 alone; wifi and data are not read then.
		if (isEnabled("airplane_mode")) {
			setResult(NetworkType.AIRPLANE.value);
			return;
		}
		// Wifi plus data gives 2 | 4 = 6.
		long mask = NetworkType.NONE.value;
		if (isEnabled("wifi")) {
			mask |= NetworkType.WIFI.value;
		}
		if (isEnabled("mobile_data")) {
			mask |= NetworkType.DATA.value;
		}
		setResult(mask);
	}
}
