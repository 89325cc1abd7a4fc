package com.torlelin.device;

/**
 * Classifies devices by form factor, with UNKNOWN as the fallback when printing and parsing.
 */
public enum DeviceCategory {
	PHONE, TABLET, WATCH, UNKNOWN;

	@Override
	public String toString() {
		switch (this) {
		case PHONE:
			return "PHONE";
		case TABLET:
			return "TABLET";
		case WATCH:
			return "WATCH";
		case UNKNOWN:
		default:
			return "UNKNOWN";
		}
	}

	public static DeviceCategory fromString(String category) {
		// Matching ignores case, so "Tablet" gives TABLET; null or any other text, such as "tv",
		// gives UNKNOWN.
		if (category == null)
			return DeviceCategory.UNKNOWN;
		switch (category.toLowerCase()) {
		case "phone":
			return PHONE;
		case "tablet":
			return TABLET;
		case "watch":
			return WATCH;
		case "unknown":
		default:
			return DeviceCategory.UNKNOWN;
		}
	}
}
