/*
 * Reads typed values from a desired-capabilities map keyed by AppiumOption keys, falling back to
 * each option's default when a key is absent. Private getters convert each value through its
 * string form. The public methods build on these to return optional settings, report options and
 * agent settings, and app or bundle launch data. They also choose a locator backend, with
 * selectBackend for Android and selectBackendFor for iOS.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import com.torlelin.image.agent.appium.AppiumOption;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class CapabilityParser {

	/**
	 * Boolean.valueOf accepts only "true" in any case, so "yes" or "1" give false. A missing key
	 * whose default is null gives null, and any exception gives false.
	 */
	private static Boolean getBooleanSetting(Map<String, Object> desiredCapabilities, AppiumOption option) {
		try
		{
			Object settingObject = desiredCapabilities.getOrDefault(option.key, option.defaultValue);
			return settingObject == null ? null : Boolean.valueOf(settingObject.toString());
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	/**
	 * Returns the value's toString, or null when there is neither a value nor a default, or when
	 * conversion throws.
	 */
	private static String getStringSetting(Map<String, Object> desiredCapabilities, AppiumOption option) {
		try
		{
			Object settingObject = desiredCapabilities.getOrDefault(option.key, option.defaultValue);
			return settingObject == null ? null : settingObject.toString();
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	/**
	 * Integer.parseInt on the string form; text such as "10s" or "1.5" throws inside and yields
	 * null, the same as a missing value.
	 */
	public static Integer getIntSetting(Map<String, Object> desiredCapabilities, AppiumOption option) {
		try
		{
			Object settingObject = desiredCapabilities.getOrDefault(option.key, option.defaultValue);
			return settingObject == null ? null : Integer.parseInt(settingObject.toString());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static Optional<String> getProjectBaseDirectory(Map<String, Object> desiredCapabilities) {
		String projectBase = getStringSetting(desiredCapabilities, AppiumOption.PROJECT_BASE_DIRECTORY);
		return projectBase == null ? Optional.empty() : Optional.of(projectBase);
	}
	/**
	 * Converts seconds to milliseconds, e.g. 60 gives 60000. The long is narrowed with intValue,
	 * so values above 2147483 seconds wrap.
	 */
	public static Optional<Integer> getNewCommandTimeoutMillis(Map<String, Object> desiredCapabilities) {
		Integer timeoutSeconds = getIntSetting(desiredCapabilities, AppiumOption.NEW_COMMAND_TIMEOUT_SECONDS);
		if (timeoutSeconds == null)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of(((Long) TimeUnit.SECONDS.toMillis((long) timeoutSeconds)).intValue());
		}
	}

	public static Optional<ReportOptions> getReportOptions(Map<String, Object> desiredCapabilities) {
		// Returns empty only when the map has neither report key. Otherwise a missing format or
		// directory falls back to its option default, and the test name is read the same way.
		if (!desiredCapabilities.containsKey(AppiumOption.REPORT_FORMAT.key) && !desiredCapabilities.containsKey(AppiumOption.REPORT_DIRECTORY.key))
		{
			return Optional.empty();
		}

		String reportFormat = getStringSetting(desiredCapabilities, AppiumOption.REPORT_FORMAT);
		String reportDirectory = getStringSetting(desiredCapabilities, AppiumOption.REPORT_DIRECTORY);
		String testName = getStringSetting(desiredCapabilities, AppiumOption.TEST_NAME);
		return Optional.of(new ReportOptions(reportFormat, reportDirectory, testName));
	}

	/**
	 * Exposed as a Function field rather than a method; a null setting counts as false.
	 */
	public static final Function<Map<String, Object>, Boolean> dontGoHomeOnQuit = (Map<String, Object> dc) -> {
		Boolean setting = getBooleanSetting(dc, AppiumOption.DONT_GO_HOME_ON_QUIT);
		return setting == null ? false : setting.booleanValue();
	};

	public static Optional<String> getOrientation(Map<String, Object> desiredCapabilities) {
		String orientation = getStringSetting(desiredCapabilities, AppiumOption.ORIENTATION);
		// Lowercases the value and then capitalizes its first letter, so "LANDSCAPE" becomes
		// "Landscape".
		return orientation == null ? Optional.empty() : Optional.of(StringUtils.capitalize(orientation.toLowerCase()));
	}
	public static Optional<String> getNvProfile(Map<String, Object> desiredCapabilities) {
		String nvProfile = getStringSetting(desiredCapabilities, AppiumOption.NV_PROFILE);
		return nvProfile == null ? Optional.empty() : Optional.of(nvProfile);
	}

	// Collects the capabilities whose keys match an agent setting, ignoring case
	public static Map<String, String> getAgentSettings(Map<String, Object> desiredCapabilities) {
		// The result keeps each key as spelled in the map, e.g. "Screen.Quality" stays
		// "Screen.Quality". Entries with null values are dropped.
		Set<String> settingKeys = Arrays.stream(AgentSetting.values()).map((AgentSetting as) -> as.key.toLowerCase()).collect(Collectors.toSet());
		Map<String, String> agentSettings = new HashMap<>();
		for (String key : desiredCapabilities.keySet())
		{
			if (settingKeys.contains(key.toLowerCase()))
			{
				Object value = desiredCapabilities.get(key);
				if (value != null)
				{
					agentSettings.put(key, value.toString());
				}
			}
		}
		return agentSettings;
	}

	/**
	 * Order decides the backend. A true auto-webview flag wins first, then a Chrome-like browser
	 * name. Only after that does the instrument flag choose between instrumented and plain
	 * Android.
	 */
	public static BaseStrategy selectBackend(Map<String, Object> desiredCapabilities) {
		Boolean autoWebview = getBooleanSetting(desiredCapabilities, AppiumOption.AUTO_WEBVIEW);
		if (autoWebview != null && autoWebview.booleanValue())
		{
			return BaseStrategy.newWeb();
		}

		String browserName = getStringSetting(desiredCapabilities, AppiumOption.BROWSER_NAME);
		if (isChromeBrowser(browserName))
		{
			return BaseStrategy.newWeb();
		}

		boolean instrumented = getBooleanSetting(desiredCapabilities, AppiumOption.INSTRUMENT_APP).booleanValue();
		if (instrumented)
		{
			return BaseStrategy.newAndroidInstrumented();
		}
		else
		{
			return BaseStrategy.newAndroid();
		}
	}

	/**
	 * The iOS counterpart of selectBackend, with the same precedence but Safari in place of
	 * Chrome; isScaled is passed to whichever strategy is built.
	 */
	public static BaseStrategy selectBackendFor(Map<String, Object> desiredCapabilities, boolean isScaled) {
		Boolean autoWebview = getBooleanSetting(desiredCapabilities, AppiumOption.AUTO_WEBVIEW);
		if (autoWebview != null && autoWebview.booleanValue())
		{
			return BaseStrategy.newIosWeb(isScaled);
		}

		String browserName = getStringSetting(desiredCapabilities, AppiumOption.BROWSER_NAME);
		if (isSafari(browserName))
		{
			return BaseStrategy.newIosWeb(isScaled);
		}

		boolean instrumented = getBooleanSetting(desiredCapabilities, AppiumOption.INSTRUMENT_APP).booleanValue();
		if (instrumented)
		{
			return BaseStrategy.newIosInstrumented(isScaled);
		}
		else
		{
			return BaseStrategy.newIos(isScaled);
		}
	}

	public static boolean isUiAutomation(Map<String, Object> desiredCapabilities) {
		// Compares ignoring case; a null name gives false, since equalsIgnoreCase returns false
		// for null.
		return "UIAutomation".equalsIgnoreCase(getStringSetting(desiredCapabilities, AppiumOption.AUTOMATION_NAME));
	}

	private static boolean isChromeBrowser(String browserName) {
		// Matches "chrome", "chromium" or "browser" in any case, and is false for null.
		return browserName != null && Arrays.asList("chrome", "chromium", "browser").contains(browserName.toLowerCase());
	}

	private static boolean isSafari(String browserName) {
		return "safari".equalsIgnoreCase(browserName);
	}

	/**
	 * Returns empty only when there is no app, activity, package or Chrome-like browser name;
	 * otherwise any missing part stays null in the result.
	 */
	public static Optional<AppCapabilities> getAppCapabilities(Map<String, Object> desiredCapabilities) {
		String app = getStringSetting(desiredCapabilities, AppiumOption.APP);
		boolean instrumentApp = getBooleanSetting(desiredCapabilities, AppiumOption.INSTRUMENT_APP).booleanValue();
		boolean fullReset = getBooleanSetting(desiredCapabilities, AppiumOption.FULL_RESET).booleanValue();
		boolean noReset = getBooleanSetting(desiredCapabilities, AppiumOption.NO_RESET).booleanValue();
		// A full reset with an app given overrides noReset, e.g. fullReset true, noReset true and
		// an app set give noReset false.
		if (fullReset && app != null)
		{
			noReset = false;
		}
		// The option is phrased as a negative, so its value is inverted: a stored true means the
		// app is not stopped on reset.
		boolean stopAppOnReset = !getBooleanSetting(desiredCapabilities, AppiumOption.DONT_STOP_APP_ON_RESET).booleanValue();
		String activityName = getStringSetting(desiredCapabilities, AppiumOption.APP_ACTIVITY);
		String packageName = getStringSetting(desiredCapabilities, AppiumOption.APP_PACKAGE);
		String urlPrefix = null;
		String browserName = getStringSetting(desiredCapabilities, AppiumOption.BROWSER_NAME);
		if (isChromeBrowser(browserName))
		{
			urlPrefix = "http://";
		}
		if (app == null && activityName == null && packageName == null && urlPrefix == null)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of(new AppCapabilities(app, instrumentApp, fullReset, noReset, urlPrefix, stopAppOnReset, packageName, activityName));
		}
	}

	/**
	 * Works like getAppCapabilities for iOS: a bundle id replaces package and activity, and a
	 * Safari browser name sets the URL prefix.
	 */
	public static Optional<BundleCapabilities> getBundleCapabilities(Map<String, Object> desiredCapabilities) {
		String app = getStringSetting(desiredCapabilities, AppiumOption.APP);
		boolean instrumentApp = getBooleanSetting(desiredCapabilities, AppiumOption.INSTRUMENT_APP).booleanValue();
		boolean fullReset = getBooleanSetting(desiredCapabilities, AppiumOption.FULL_RESET).booleanValue();
		boolean noReset = getBooleanSetting(desiredCapabilities, AppiumOption.NO_RESET).booleanValue();
		if (fullReset && app != null)
		{
			noReset = false;
		}
		boolean stopAppOnReset = !getBooleanSetting(desiredCapabilities, AppiumOption.DONT_STOP_APP_ON_RESET).booleanValue();
		String bundleId = getStringSetting(desiredCapabilities, AppiumOption.BUNDLE_ID);
		String urlPrefix = null;
		String browserName = getStringSetting(desiredCapabilities, AppiumOption.BROWSER_NAME);
		if (isSafari(browserName))
		{
			urlPrefix = "http://";
		}
		if (app == null && bundleId == null && urlPrefix == null)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.of(new BundleCapabilities(app, instrumentApp, fullReset, noReset, urlPrefix, stopAppOnReset, bundleId));
		}
	}
	public static String getAutomationName(Map<String, Object> desiredCapabilities)
	{
		return getStringSetting(desiredCapabilities, AppiumOption.AUTOMATION_NAME);
	}
}
