/*
 * Holds a device UDID with a display name; when no name is given, the name is built from the UDID
 * and the current date.
 */
package com.torlelin.device.ios.profile.devportal.accounts.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceEntry {

	private final String udid;
	private final String deviceName;

	@Override
	public String toString() {
		return udid;
	}

	public DeviceEntry(String udid) {
		this.udid = udid;
		// The pattern gives two-digit day, month and year, so UDID "abc1" gets a name of the form
		// "abc1_dd-MM-yy" using the local date at construction.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
		String timeStamp = sdf.format(Calendar.getInstance().getTime());
		deviceName = udid + "_" + timeStamp;
	}

	public DeviceEntry(String udid, String deviceName) {
		this.udid = udid;
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getUdid() {
		return udid;
	}
}
