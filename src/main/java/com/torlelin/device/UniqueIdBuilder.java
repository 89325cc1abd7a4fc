package com.torlelin.device;

/**
 * Builds a device's id from its type, emulator flag, category and recording state.
 */
public class UniqueIdBuilder {

	public static String build(DeviceType type, boolean emulator, DeviceCategory category, boolean recording) {
		// The parts always come in the order type, category, emulator, recording, e.g.
		// "IOS:emulator:recording". A null category is left out.
		StringBuilder id = new StringBuilder(String.valueOf(type));
		if (category != null)
			id.append(':').append(category);
		if (emulator)
			id.append(":emulator");
		if (recording)
			id.append(":recording");
		return id.toString();
	}
}
