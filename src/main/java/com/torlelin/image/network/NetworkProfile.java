/*
 * Holds one applied profile: target address, device name and profile name. Timed profiles also
 * carry the TimerTask that will reset them, while endless ones carry null.
 */
package com.torlelin.image.network;

import java.util.TimerTask;

class NetworkProfile {
	String ipAddress;
	String deviceName;
	String profileName;
	TimerTask timerTask;

	public NetworkProfile(String ipAddress, String deviceName, String profileName, TimerTask timerTask) {
		this.ipAddress = ipAddress;
		this.deviceName = deviceName;
		this.profileName = profileName;
		this.timerTask = timerTask;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getProfileName() {
		return profileName;
	}

	public TimerTask getTimerTask() {
		return timerTask;
	}

}
