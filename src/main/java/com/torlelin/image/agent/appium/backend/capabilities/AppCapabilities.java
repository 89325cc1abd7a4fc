/*
 * Holds the Android launch target, a package and an activity, on top of the shared capability
 * fields.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class AppCapabilities extends BaseCapabilities {
	public final String packageName;
	public final String activityName;

	public AppCapabilities(String app, boolean instrumentApp, boolean fullReset,
						   boolean noReset, String browserUrlPrefix, boolean stopAppOnReset, String packageName, String activityName) {
		super(app, instrumentApp, fullReset, noReset, browserUrlPrefix, stopAppOnReset);
		this.packageName = packageName;
		this.activityName = activityName;
	}

	/**
	 * Joins package and activity with a slash, e.g. "a.b" and ".Main" give "a.b/.Main"; a null
	 * part shows up as the text "null".
	 */
	public String getComponentName() {
		return packageName + "/" + activityName;
	}
}
