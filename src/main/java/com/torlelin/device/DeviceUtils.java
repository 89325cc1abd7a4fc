/*
 * Static helpers for device work: classifying device types and Android device categories, locating
 * APK and app bundle folders, resolving per-device settings through project and product settings,
 * and turning cloud server device info into records. The static initializer reads the iOS bridge
 * host from the current project when the class loads, so a current project is needed at that
 * moment. Several helpers read StudioConfig modes or the DeviceManager singleton.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.settings.ProductSettings;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.imagestudio.model.ProjectManager;
import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DeviceUtils
{
	private static Logger _log = Logger.getLogger(DeviceUtils.class);

	/**
	 * The loopback default is replaced by the project's ios.bridge.host property when one is set.
	 */
	private static String iosBridgeHost = "127.0.0.1";

	protected static final String browserIpaName;

	public static String experiBankPackage = "com.torlelin.ExperiBank";
	public static String browserPackage;

	public static String launchAgentPackage = "com.torlelin.LaunchAgent";

	static {
		final String bridgeHost = ProjectManager.getInstance().getCurrentProject().getProperty("ios.bridge.host");
		if (bridgeHost != null) {
			iosBridgeHost = bridgeHost;
		}
		browserPackage = StudioConfig.tmOnlyMode ? "com.torlelin.BrowserO" : "com.torlelin.Browser";
		browserIpaName = StudioConfig.tmOnlyMode ? "BrowserO.ipa" : "Browser.ipa";
		experiBankPackage = "com.torlelin.ExperiBank";
		// Assigns the plain Browser package whatever the mode, so the final browserPackage does
		// not depend on tmOnlyMode, while browserIpaName still does.
		browserPackage = "com.torlelin.Browser";

		launchAgentPackage = "com.torlelin.LaunchAgent";

	}

	/** iOS devices: the jailbroken kind and the app kind. */
	public static boolean isIosDevice(Device device) {
		return device.getDeviceType() == DeviceType.IOS || device.getDeviceType() == DeviceType.IOS_APP;
	}

	/**
	 * Returns the apk folder under the product config location, creating it and any parent folders
	 * when missing.
	 */
	public static File getApkDirectory()
	{
		final File dir = new File(ProductSettings.getConfigFile(), "apk");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Unlike getApkDirectory, this does not create the folder.
	 */
	public static File getOriginalApkDirectory()
	{
		return new File(ProductSettings.getConfigFile(), "original-apks");
	}

	/**
	 * Searches depth-first and returns dir itself if its name ends in ".app", or else the first
	 * match found in listFiles order, or null. A dir not ending in ".app" must be a readable
	 * directory, because listFiles then returns null and the loop throws.
	 */
	public static File findAppBundle(final File dir)
	{
		if (dir.getName().endsWith(".app")) {
			return dir;
		}
		for (final File inner : dir.listFiles()) {
			if (inner.isDirectory()) {
				final File result = findAppBundle(inner);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Any value starting with "usb", in any case such as "USB1", becomes the iOS bridge host, and
	 * other hosts pass through unchanged; null input throws.
	 */
	public static String resolveHost(final String possibleUsb)
	{
		return possibleUsb.toLowerCase().startsWith("usb") ? iosBridgeHost : possibleUsb;
	}

	/**
	 * Tests ro.build.characteristics in the order tablet, watch, phone or default, then nosdcard,
	 * and the first substring match wins; "tablet,nosdcard" gives TABLET while "nosdcard" alone
	 * gives PHONE.
	 */
	public static DeviceCategory detectDeviceCategory(AndroidDevice device)
	{
		if (device == null) {
			return DeviceCategory.UNKNOWN;
		}
		final String buildCharacteristics = device.getProperty("ro.build.characteristics");
		if (buildCharacteristics == null)
			return DeviceCategory.UNKNOWN;
		if (buildCharacteristics.toLowerCase().contains("tablet"))
			return DeviceCategory.TABLET;
		if (buildCharacteristics.toLowerCase().contains("watch"))
			return DeviceCategory.WATCH;
		if (buildCharacteristics.toLowerCase().contains("phone") || buildCharacteristics.toLowerCase().contains("default")) {
			return DeviceCategory.PHONE;
		}
		if (buildCharacteristics.toLowerCase().contains("nosdcard")) {
			_log.debug("Get nosdcard device category, Will assume phone device");
			return DeviceCategory.PHONE;
		}
		return DeviceCategory.UNKNOWN;
	}

	/**
	 * WINDOWS and WP8 share "Windows Phone", and DUMMY, VNC and UNKNOWN fall through to "Unknown";
	 * a null type throws NullPointerException at the switch.
	 */
	public static String platformName(final DeviceType type)
	{
		switch (type) {
		case ANDROID:
			return "Android";
		case IOS:
		case IOS_APP:
			return "iOS";
		case WINDOWS:
		case WP8:
			return "Windows Phone";
		case BB:
			return "BlackBerry";
		}
		return "Unknown";
	}

	/**
	 * Lookup order: the project property deviceInfo.setting, then the product setting keyed by
	 * serial number, then the project property default.setting; it returns null when none is set.
	 */
	public static String getSetting(final DeviceInfo deviceInfo, final String setting)
	{
		String result = ProjectManager.getInstance().getCurrentProject().getProperty(deviceInfo.toString() + "." + setting);
		if (result != null) {
			_log.debug(deviceInfo.toString() + "." + setting + result);
		}
		if (result == null) {
			result = ProductSettings.getInstance().getSetting(deviceInfo.getSerialNumber() + "." + setting);
			if (result != null) {
				_log.debug(deviceInfo.toString() + "." + setting + "=" + result);
			}
		}
		if (result == null) {
			result = ProjectManager.getInstance().getCurrentProject().getProperty("default." + setting);
			if (result != null) {
				_log.debug("default." + setting + "=" + result);
			}
		}
		return result;
	}

	/**
	 * Returns an empty list when cloudSim is null. Otherwise it pairs each cloud info with a new
	 * DeviceInfo and wraps each pair in the cloud agent's DeviceRecord, not this package's. Result
	 * order follows the intermediate map, not the input set.
	 */
	public static List<DeviceRecord> toDeviceRecords(final Set<CloudServerDeviceInfo> deviceInfo, final String cloudSim) {

		if (cloudSim == null) return new ArrayList<>();

		return deviceInfo.stream()
				.collect(Collectors.toMap(deviceInfoProp -> deviceInfoProp, deviceFactory()))
				.entrySet().stream()
				.map(entry -> toDeviceEntry(cloudSim, entry))
				.collect(Collectors.toList());
	}

	private static Function<CloudServerDeviceInfo, DeviceInfo> deviceFactory() {
		return deviceInfo -> new DeviceInfo(null, deviceInfo.getDeviceId(), deviceInfo.getDeviceType());
	}

	private static DeviceRecord toDeviceEntry(String cloudSim, Map.Entry<CloudServerDeviceInfo, DeviceInfo> entry) {
		return new DeviceRecord(entry.getValue(), null, entry.getKey(), cloudSim);
	}

	/**
	 * Two infos with the same device id make toMap throw IllegalStateException.
	 */
	public static Map<String, CloudServerDeviceInfo> mapByDeviceId(final Set<CloudServerDeviceInfo> deviceInfo)
	{
		return deviceInfo.stream()
				.collect(Collectors.toMap(CloudServerDeviceInfo::getDeviceId, deviceInfoValue -> deviceInfoValue));
	}

	public static String[] getSimNames(final List<CloudServerSim> cloudSim)
	{
		return cloudSim.stream().map(CloudServerSim::getName).toArray(String[]::new);
	}

	/**
	 * Joins the names with ", ", so ["A","B"] gives "A, B" and an empty list gives "".
	 */
	public static String joinSimNames(final List<CloudServerSim> cloudSim)
	{
		return Joiner.on(", ").join(cloudSim.stream().map(CloudServerSim::getName).iterator());
	}

	/**
	 * A device counts as usable when its status is exactly online, unauthorized or error, or
	 * offline with an owner host. The comparisons are case-sensitive, and a null status throws.
	 */
	public static boolean isUsable(final CloudServerDeviceInfo deviceRecord)
	{
		return deviceRecord.getDeviceStatus().equals("online")
				|| deviceRecord.getDeviceStatus().equals("unauthorized")
				|| deviceRecord.getDeviceStatus().equals("error")
				|| isOfflineHosted(deviceRecord);
	}

	private static boolean isOfflineHosted(final CloudServerDeviceInfo deviceRecord)
	{
		return deviceRecord.getDeviceStatus().equals("offline") && deviceRecord.getOwnerHost() != null;
	}

	public static boolean isIos(final DeviceDriver driver)
	{
		return driver.getDeviceType() == DeviceType.IOS || driver.getDeviceType() == DeviceType.IOS_APP;
	}

	/**
	 * Equal types match, and IOS matches IOS_APP either way round; ANDROID with WP8 is false.
	 */
	public static boolean sameFamily(final DeviceType device, final DeviceType otherDevice)
	{
		return device == otherDevice || isIosFamily(device) && isIosFamily(otherDevice);
	}

	public static boolean isIosFamily(final DeviceType deviceType)
	{
		return deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP;
	}

	/**
	 * Outside manual mode every device passes; in manual mode only watches are excluded.
	 */
	public static boolean isNotWatch(final CloudServerDeviceInfo device)
	{
		return !StudioConfig.isManualMode() || DeviceCategory.fromString(device.getDeviceCategory()) != DeviceCategory.WATCH;
	}

	/**
	 * Returns null unless a device with this serial is known and remote; for an agent such as
	 * "host:port" only the text before the first colon is returned.
	 */
	public static String getRemoteHost(String serialNumber) {
		String remoteHost = null;
		final Device device = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
		if(device != null && device.getDeviceInfo() != null) {
			if (device.getDeviceInfo().isRemote()) {
				remoteHost=device.getDeviceInfo().getRemoteAgent();
				if (remoteHost.contains(":")){
					remoteHost= remoteHost.split(":")[0];
				}
			}
		}
		return remoteHost;
	}
}
