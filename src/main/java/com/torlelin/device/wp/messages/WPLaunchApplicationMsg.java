/*
 * Message extending WPGeneralMsg that carries one remote address string, null until set.
 */
package com.torlelin.device.wp.messages;

public class WPLaunchApplicationMsg extends WPGeneralMsg {
	String remoteAddress=null;

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
}
