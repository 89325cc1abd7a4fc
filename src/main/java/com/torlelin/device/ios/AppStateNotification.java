/*
 * Describes one app switching between foreground and background. Every field is fixed at
 * construction except the app name, which can be filled in later once a better one is known.
 */
package com.torlelin.device.ios;

public class AppStateNotification {
	public AppStateNotification(String bundleId, Boolean foreground, Integer pid, String appName, String processName) {
		this.bundleId = bundleId;
		this.foreground = foreground;
		this.pid = pid;
		this.processName = processName;
		this.appName = appName;
	}
	
	public String getBundleId() {
		return bundleId;
	}
	
	/**
	 * Unboxes foreground, so a null value throws NullPointerException here and in toString.
	 */
	public boolean isForeground() {
		return foreground;
	}
	
	public Integer getPid() {
		return pid;
	}
	

	public String toString() {
		return "Notification: App became " + (foreground ? "foreground" : "background") + ": {bundleId: " + bundleId +
				", pid: " + pid + ", appName: " + appName + "}";
	}
	
	/**
	 * Replaces the name only if it is null or "unknown" in any letter case, and reports whether it
	 * did: "Unknown" is replaced, "Mail" is kept.
	 */
	public boolean setAppNameIfUnknown(String appName) {
		if (this.appName == null || "unknown".equalsIgnoreCase(this.appName)) {
			this.appName = appName;
			return true;
		} else {
			return false;
		}
	}
	
	public final String bundleId;
	public final Boolean foreground;
	public final Integer pid;
	public final String processName;
	private String appName;
}
