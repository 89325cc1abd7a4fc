/*
 * Holds one application identifier behind a plain getter and setter.
 */
package com.torlelin.device.wp.messages;

public class WPApplicationMsg {
	String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
