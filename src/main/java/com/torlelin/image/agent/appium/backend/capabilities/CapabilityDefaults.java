/*
 * Builds a new capability map from the received one, adding every option that has a non-null
 * default and no key yet. The received map is left unchanged, since its entries are first copied
 * into a fresh HashMap. The two report options are left out of the loop and filled as a pair
 * afterwards.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

import com.torlelin.image.agent.appium.AppiumOption;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CapabilityDefaults {
	/**
	 * Keys already present keep their values even when null, because the check uses containsKey
	 * and not the value.
	 */
	public static Map<String, Object> withDefaults(Map<String, Object> receivedCapabilities) {
		Map<String, Object> filledCapabilities = Maps.newHashMap();
		filledCapabilities.putAll(receivedCapabilities);
		// Report options get defaults only when one of them was given, see fillReportDefaults
		List<AppiumOption> excludedSettings = Arrays.asList(new AppiumOption[]{AppiumOption.REPORT_FORMAT, AppiumOption.REPORT_DIRECTORY});
		for (AppiumOption option : AppiumOption.values())
		{
			if (!excludedSettings.contains(option) && !filledCapabilities.containsKey(option.key) && option.defaultValue != null)
			{
				filledCapabilities.put(option.key, option.defaultValue);
			}
		}
		fillReportDefaults(filledCapabilities);
		return filledCapabilities;
	}

	/**
	 * If only one of directory and format is present, the missing one gets its default. When
	 * neither or both are present, nothing is added, so getReportOptions still returns empty when
	 * neither was asked for.
	 */
	private static void fillReportDefaults(Map<String, Object> capabilities) {
		if (capabilities.containsKey(AppiumOption.REPORT_DIRECTORY.key) && !capabilities.containsKey(AppiumOption.REPORT_FORMAT.key))
		{
			capabilities.put(AppiumOption.REPORT_FORMAT.key, AppiumOption.REPORT_FORMAT.defaultValue);
		}
		if (!capabilities.containsKey(AppiumOption.REPORT_DIRECTORY.key) && capabilities.containsKey(AppiumOption.REPORT_FORMAT.key))
		{
			capabilities.put(AppiumOption.REPORT_DIRECTORY.key, AppiumOption.REPORT_DIRECTORY.defaultValue);
		}
	}
}
