package com.torlelin.device.ios;

/**
 * iOS (and agent) version strings as numbers, and the device's readiness for development
 * services.
 */
public class IosVersions {

	/**
	 * major.minor with the later parts joined as decimals: "8.4.1" is 8.41, "10.3" is 10.3. Null,
	 * empty or unreadable text is 0.
	 */
	public static double versionNumber(String version) {
		if (version == null || version.trim().isEmpty()) {
			return 0;
		}
		String[] parts = version.trim().split("\\.");
		// Non-digits are stripped from each part, so "10b" reads as 10.
		StringBuilder number = new StringBuilder(parts[0].replaceAll("\\D", ""));
		if (parts.length > 1) {
			number.append('.');
			for (int i = 1; i < parts.length; i++) {
				// Later parts are concatenated: "8.4.1" gives "8.41", and "8.10" and "8.1" both
				// give 8.1.
				number.append(parts[i].replaceAll("\\D", ""));
			}
		}
		try {
			return Double.parseDouble(number.toString());
		} catch (NumberFormatException e) {
			// No digits at all, such as "beta", gives 0.
			return 0;
		}
	}

	public static double parseVersion(String version) {
		return versionNumber(version);
	}

	/** The device is paired with this machine and has developer mode on. */
	public static boolean setupDevelopmentMode(String serial) {
		// The library reports each check as nonzero for yes.
		return ExperideviceLibrary.is_device_paired(serial) != 0 && ExperideviceLibrary.is_developer_mode_enabled(serial) != 0;
	}
}
