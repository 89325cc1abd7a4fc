/*
 * Lists the hardware and system keys the agent can send. Each key has a default value, a key
 * command string, an optional set of device types and an icon resource path. Configuration
 * property keys are derived from the constant name.
 */
package com.torlelin.image.agent;

import com.torlelin.device.DeviceType;

public enum HardwareKey {
	Home("KEYCODE_HOME", "{home}", null, "/imagestudio/resources/ico_home"),
	Menu("KEYCODE_MENU", "{f2}", new DeviceType[] {DeviceType.ANDROID}, "/imagestudio/resources/ico_manual_menu"), 
	ChangeOrientation(null, "{changeorientation}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Landscape(null, "{landscape}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Portrait(null, "{portrait}", null, "/imagestudio/resources/ico_mobile_rotate"),
	Back("KEYCODE_BACK", "{esc}", new DeviceType[] {DeviceType.ANDROID, DeviceType.WP8}, "/imagestudio/resources/ico_manual_back"),
	Search("KEYCODE_SEARCH", "{f3}", null, "/imagestudio/resources/search"),
	Unlock("unlock", "{unlock}",  null, "/imagestudio/resources/ico_manual_unlock"), 
	Lock("lock", null, null, "/imagestudio/resources/ico_manual_lock"),
	Power("power", "{power}",  null, "/imagestudio/resources/RecordAction.24"),
	CloseKeyboard("KEYCODE_CLOSEKEYBOARD", "{CloseKeyboard}",  null, "/imagestudio/resources/ico_close_keyboard"),
	RecentApps(null, "{recentapps}", null, "/imagestudio/resources/ico_log"),
	;
		 
	/**
	 * Every constant has the same prefix; getPropertyKey appends the lowercased name, so
	 * CloseKeyboard gives device.function.closekeyboard.
	 */
	private String propertyPrefix                = "device.function.";
	private String defaultValue                  = null;
	private String keyCommand                    = null;
	private final DeviceType[] deviceTypes;
	private final String iconPath;
	
	/**
	 * Arguments map in order to defaultValue, keyCommand, deviceTypes and iconPath. Several
	 * constants pass null for some of them, e.g. Lock has no key command and ChangeOrientation has
	 * no default value.
	 */
	private HardwareKey(String defaultValue, String keyCommand, DeviceType[] deviceTypes, String iconPath) {
		this.defaultValue = defaultValue;
		this.keyCommand = keyCommand;
		this.deviceTypes = deviceTypes;
		this.iconPath = iconPath;
	}

	public String getPropertyKey() {
		return propertyPrefix + name().toLowerCase();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getKeyCommand() {
		return keyCommand;
	}
	
	/**
	 * Returns the stored array itself, not a copy, and returns null for constants declared without
	 * device types.
	 */
	public DeviceType[] getDeviceTypes(){
		return deviceTypes;
	}
	
	public String getIconPath(){
		return iconPath;
	}
}
