/*
 * Switches the device's airplane mode, Wi-Fi and mobile data settings to match one requested
 * network type, issuing the switches through the api in a fixed order.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class NetworkConnectionCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		// The match is case-sensitive, and a missing name also returns before any switch.
		if (!"network_connection".equals(getStringParam("name"))) {
			// This command has nothing to do with network connections.
			return;
		}
		// The type is read via its string form, parsed as a double and rounded, so 2 and 2.0
		// resolve alike.
		NetworkType type = NetworkType
				.fromValue(Math.round(Double.parseDouble(getMapParam("parameters").get("type").toString())));
		switch (type) {
		case NONE:
			api.setNetworkConnection("airplane_mode", false);
			api.setNetworkConnection("wifi", false);
			api.setNetworkConnection("mobile_data", false);
			break;
		case AIRPLANE:
			api.setNetworkConnection("airplane_mode", true);
			break;
		case WIFI:
			api.setNetworkConnection("airplane_mode", false);
			api.setNetworkConnection("wifi", true);
			api.setNetworkConnection("mobile_data", false);
			break;
		case DATA:
			api.setNetworkConnection("airplane_mode", false);
			api.setNetworkConnection("wifi", false);
			api.setNetworkConnection("mobile_data", true);
			break;
		case ALL:
			api.setNetworkConnection("airplane_mode", false);
			api.setNetworkConnection("wifi", true);
			api.setNetworkConnection("mobile_data", true);
			break;
		}
	}
}
