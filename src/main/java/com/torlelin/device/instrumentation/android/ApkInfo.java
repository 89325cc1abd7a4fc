package com.torlelin.device.instrumentation.android;

/**
 * What an APK's manifest tells: its package, launchable activity and version name.
 */
public class ApkInfo {
	public String packageName;
	/**
	 * Null when aapt lists no launchable activity or it wasn't asked for.
	 */
	public String activityName;
	public String versionName;
}
