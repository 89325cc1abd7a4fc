/*
 * Timer task that ends one device's timed profile by calling resetNetworkConditions on the Timer
 * thread, which re-applies any endless profile.
 */
package com.torlelin.image.network;

import java.util.TimerTask;

class ResetTask extends TimerTask {
	final String serialNumber;
	final String deviceName;
	final NetworkConditionsManager owner;

	ResetTask(NetworkConditionsManager owner, String serialNumber, String deviceName) {
		this.owner = owner;
		this.serialNumber = serialNumber;
		this.deviceName = deviceName;
	}

	@Override
	public void run() {
		owner.resetNetworkConditions(serialNumber, deviceName);
	}
}
