/*
 * Defines per-device settings, each with a configuration key, a value type, local and remote
 * defaults and optional integer bounds and step. set checks an integer value against its bounds,
 * notifies the handlers registered for that device, then stores the raw string in AppConfiguration
 * under the device's key. get reads that key, then a "default." key, then the built-in default for
 * remote or local devices. Handlers are kept per constant in weak maps, so neither devices nor
 * handlers are held alive by them.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public enum DeviceSetting
{

	/**
	 * QUALITY_IOS and QUALITY_OTHER share the key image.quality, as the two rate settings share
	 * image.rate, so a value set through one is read by the other.
	 */
	QUALITY_IOS("image.quality", Integer.class, String.valueOf(10), String.valueOf(10), "0", "100", "10"),//
	/**
	 * In manual mode the local default quality is 10, otherwise 90.
	 */
	QUALITY_OTHER("image.quality", Integer.class, StudioConfig.manualMode ? String.valueOf(10) : String.valueOf(90), String.valueOf(10), "0", "100", "10"),//
	IMAGE_RATE_OTHER("image.rate", Integer.class, "500", "500", "0", "10000", "100"),//
	IMAGE_RATE_IOS("image.rate", Integer.class, "200", "500", "0", "5000", "100"),//
	WINDOW_SIZE("window.size", Integer.class, "-1", "0", "-1", "10", "1"),//
	SCREEN_RATE("screen.rate", Integer.class, "1", "1", "1", "16", "1"),//
	/**
	 * A null bound means no limit on that side; WEBVIEW_TIMEOUT and CHROME_LOAD_TIMEOUT have no
	 * maximum.
	 */
	WEBVIEW_TIMEOUT("webview.timeout", Integer.class, "30000", "30000", "100", null, "1"),//
	CHROME_LOAD_TIMEOUT("chrome.load.timeout", Integer.class, "10000", "20000", "0", null, "1"),//
	/**
	 * String settings have no bounds or step, and set stores them without checks.
	 */
	ORIENTATION("orientation", String.class, "portrait", "portrait", null, null, null),//
	ANDROID_SCREENSHOOTER("android.screenshooter", String.class, "minicap,uiautomator,adb", "minicap,uiautomator,adb", null, null, null),//
	;

	private final String key;
	private final Class<?> type;
	private final String localDefault;
	private final String remoteDefault;
	private final String minValue;
	private final String maxValue;
	private final String stepValue;

	/**
	 * The map lock guards lookups, and each device's handler set is locked on its own while it is
	 * read or changed.
	 */
	private final Map<Device, Set<ActionHandler>> listenersByDevice = new WeakHashMap<>();

	private DeviceSetting(String setting, Class<?> type, String localDefault, String remoteDefault, String minValue, String maxValue, String stepValue)
	{
		this.key = setting;
		this.type = type;
		this.localDefault = localDefault;
		this.remoteDefault = remoteDefault;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.stepValue = stepValue;
	}

	public String getRemoteDefault()
	{
		return remoteDefault;
	}

	/**
	 * Compares only the key, ignoring case, so equals("IMAGE.RATE") is true for both rate
	 * constants; this overloads Object.equals rather than overriding it.
	 */
	public boolean equals(String other)
	{
		return key.equalsIgnoreCase(other);
	}

	public String getMinValue()
	{
		return minValue;
	}

	public String getMaxValue()
	{
		return maxValue;
	}

	public String getStepValue()
	{
		return stepValue;
	}

	/**
	 * Integer.valueOf throws NumberFormatException on non-numeric text; for example, 150 for
	 * QUALITY_IOS exceeds the maximum of 100 and throws before any handler runs or anything is
	 * stored.
	 */
	public void set(Device device, String result)
	{
		Object value;
		if (type == Integer.class) {
			value = Integer.valueOf(result);
			if (minValue != null) {
				if ((int) value < Integer.parseInt(minValue)) {
					throw new RuntimeException(key + " minimum value is " + minValue);
				}
			}
			if (maxValue != null) {
				if ((int) value > Integer.parseInt(maxValue)) {
					throw new RuntimeException(key + " maximum value is " + maxValue);
				}
			}
			// Handlers receive the parsed Integer before the value is stored.
			notifyListeners(device, value);
		} else {
			value = result;

			notifyListeners(device, value);
		}
		// The stored value is the raw string, keyed by the device info's toString plus "." plus
		// the key.
		AppConfiguration.getInstance().setValue(device.getDeviceInfo().toString() + "." + key, result);
	}

	/**
	 * With no stored value, a remote device gets the remote default and a local one the local
	 * default, so IMAGE_RATE_IOS yields "500" remote and "200" local.
	 */
	public String get(DeviceInfo deviceInfo)
	{
		String result = AppConfiguration.getInstance().getValue(deviceInfo.toString() + "." + key);
		if (result == null) {
			result = AppConfiguration.getInstance().getValue("default." + key);
		}
		if (result == null) {
			result = deviceInfo.isRemote() ? remoteDefault : localDefault;
		}
		return result;
	}

	/**
	 * The resolved value must parse as an int, or NumberFormatException is thrown, as it would be
	 * for the ORIENTATION defaults.
	 */
	public int getInt(Device device)
	{
		return Integer.parseInt(get(device.getDeviceInfo()));
	}

	public int getIntFor(DeviceInfo info)
	{
		return Integer.parseInt(get(info));
	}

	/**
	 * The map lock is held only while finding or creating the device's set, and the add then locks
	 * that set, matching the order notifyListeners uses.
	 */
	public void addListener(ActionHandler handler, Device device)
	{
		Set<ActionHandler> handlers;

		synchronized (listenersByDevice) {
			handlers = com.torlelin.utils.StringHelper.getOrCreate(listenersByDevice, device, () -> Collections.newSetFromMap(new WeakHashMap<>()));
		}

		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	private void notifyListeners(Device device, Object value)
	{
		Set<ActionHandler> set;

		synchronized (listenersByDevice) {
			// Returns early when no handler was ever added for this device.
			if (!listenersByDevice.containsKey(device)) {
				return;
			}

			set = listenersByDevice.get(device);
		}

		// Handlers run while the set's lock is held, and each receives the device, this setting
		// and the parsed or raw value.
		synchronized (set) {
			set.stream()
					.filter(handler -> handler != null)
					.forEach(handler -> handler.handle(device, this, value));
		}
	}
}
