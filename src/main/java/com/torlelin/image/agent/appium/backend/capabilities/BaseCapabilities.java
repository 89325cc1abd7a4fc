/*
 * Holds the app and reset flags shared by the Android and iOS capability types, all fixed at
 * construction.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class BaseCapabilities {
	public final String app;
	public final boolean instrumentApp;
	public final boolean fullReset;
	public final boolean noReset;
	public final String browserUrlPrefix;
	public final boolean stopAppOnReset;

	public BaseCapabilities(String app, boolean instrumentApp, boolean fullReset,
							boolean noReset, String browserUrlPrefix, boolean stopAppOnReset) {
		this.app = app;
		this.instrumentApp = instrumentApp;
		this.fullReset = fullReset;
		this.noReset = noReset;
		this.browserUrlPrefix = browserUrlPrefix;
		this.stopAppOnReset = stopAppOnReset;
	}

	/**
	 * In CapabilityParser a prefix is set only when the browser name is Chrome-like or Safari, so
	 * there it marks a browser session.
	 */
	public boolean hasBrowserUrlPrefix() {
		return this.browserUrlPrefix != null;
	}
}
