/*
 * Maps each of the studio's device kinds to a constant of the device library's own DeviceType
 * enum, which getDeviceType returns for that kind.
 */
package com.torlelin.imagestudio.model;

public enum DeviceType {
	UNKNOWN(com.torlelin.device.DeviceType.UNKNOWN),
	IPHONE(com.torlelin.device.DeviceType.IOS),
	ANDROID(com.torlelin.device.DeviceType.ANDROID),
	BB(com.torlelin.device.DeviceType.BB),
	WINDOWS_PHONE(com.torlelin.device.DeviceType.WP8);

	private final com.torlelin.device.DeviceType deviceType;

	DeviceType(com.torlelin.device.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public com.torlelin.device.DeviceType getDeviceType() {
		return deviceType;
	}
}
