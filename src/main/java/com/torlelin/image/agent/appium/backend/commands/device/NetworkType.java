package com.torlelin.image.agent.appium.backend.commands.device;

/**
 * The JSON wire network connection bit mask: 1 airplane mode, 2 wifi, 4 data.
 */
public enum NetworkType {
	/**
	 * ALL is WIFI | DATA = 6; it does not include airplane mode.
	 */
	NONE(0), AIRPLANE(1), WIFI(2), DATA(4), ALL(6);

	public final long value;

	NetworkType(long value) {
		this.value = value;
	}

	public static NetworkType fromValue(long value) {
		for (NetworkType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		// Masks that match no single constant throw, for example 3.
		throw new IllegalArgumentException("Unknown network connection type " + value);
	}
}
