/*
 * Names the buttons a device can press, each with a display label and optional aliases that are
 * matched without regard to case.
 */
package com.torlelin.device;

import org.apache.commons.lang.StringUtils;

public enum DeviceButton {
	HOME("Home"), BACK("Back", "Esc"), POWER("Power"), WAKE("Wake"), LANDSCAPE("Landscape"), PORTRAIT(
			"Portrait"), CHANGE_ORIENTATION("Change Orientation",
					"ChangeOrientation", "Orientation"), MENU("Menu", "F2"), UNLOCK(
							"Unlock"), PASTE("Paste"), VOLUME_UP(
									"Volume Up"), VOLUME_DOWN("Volume Down"), RECENT_APPS(
											"Recent Apps", "RecentApps",
											"Home Home");

	/**
	 * Lazily built cache of the labels, filled on the first getValues call.
	 */
	private static String[] values = null;
	private String label = null;
	private String[] aliases = null;

	/**
	 * Chosen for constants given only a label, which leaves aliases null; matchesName checks for
	 * that.
	 */
	DeviceButton(String label) {
		this.label = label;
	}

	DeviceButton(String label, String... aliases) {
		this.label = label;
		this.aliases = aliases;
	}

	public static String[] getValues() {
		// Labels come in declaration order, and the same array is returned on each later call, so
		// callers should not modify it.
		if (values == null) {
			DeviceButton[] aornot = DeviceButton.values();
			values = new String[aornot.length];
			for (int i = 0; i < aornot.length; i++) {
				values[i] = aornot[i].label;
			}
		}

		return values;
	}

	public String getName() {
		return label;
	}

	/**
	 * Compares with the label and then each alias, ignoring case: "esc" matches BACK and "home
	 * home" matches RECENT_APPS. Null gives false.
	 */
	public boolean matchesName(String name) {
		if (name == null) {
			return false;
		}
		if (name.equalsIgnoreCase(label)) {
			return true;
		}
		if (this.aliases == null) {
			return false;
		}
		for (String alias : this.aliases) {
			if (name.equalsIgnoreCase(alias)) {
				return true;
			}
		}
		return false;
	}

	// remove braces which can be used as placeholder for space occurred in
	// element's names
	public static String normalizeName(String name) {
		// A "}{" pair becomes one space before single braces are dropped, so "Volume}{Up" and
		// "{Volume_Up}" both give "Volume Up". Null stays null.
		return StringUtils.replaceEach(name, new String[] { "}{", "_", "{", "}" },
				new String[] { " ", " ", "", "" });
	}

}
