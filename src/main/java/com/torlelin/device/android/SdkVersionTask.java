/*
 * Reads ro.build.version.sdk and, for levels 25 and above, adds the number in
 * ro.build.version.preview_sdk when that property is not empty. For example, SDK 25 with preview
 * "1" gives 26. Any failure, including a missing property that parseInt rejects, logs an error and
 * gives 0.
 */
package com.torlelin.device.android;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;

class SdkVersionTask implements Callable<Integer> {
	private final String deviceId;

	SdkVersionTask(String serial) {
		deviceId = serial;
	}

	@Override
	public Integer call() {
		try {
			int sdk = Integer.parseInt(AndroidDevice2.getProperty(deviceId, "ro.build.version.sdk"));
			if (sdk >= 25) { // it could be a preview of upcoming version of Android
				final String preview = AndroidDevice2.getProperty(deviceId, "ro.build.version.preview_sdk");
				if (StringUtils.isNotEmpty(preview))
					sdk += Integer.parseInt(preview.trim());
			}
			return Integer.valueOf(sdk);
		} catch (Exception ex) {
			AndroidDevice2.log.errorLazy(() -> "Could not retrieve integer property ro.build.version.sdk from " + deviceId, ex);
			return Integer.valueOf(defaultSdk());
		}
	}

	public static int defaultSdk() {
		return 0;
	}
}
