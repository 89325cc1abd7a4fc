/*
 * Holds the iOS launch target, a bundle id, on top of the shared capability fields.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class BundleCapabilities extends BaseCapabilities {
	public final String bundleId;

	public BundleCapabilities(String app, boolean instrumentApp, boolean fullReset,
							  boolean noReset, String browserUrlPrefix, boolean stopAppOnReset, String bundleId) {
		super(app, instrumentApp, fullReset, noReset, browserUrlPrefix, stopAppOnReset);
		this.bundleId = bundleId;
	}
}
