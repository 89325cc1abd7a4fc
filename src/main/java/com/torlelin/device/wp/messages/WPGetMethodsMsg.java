/*
 * Message extending WPGeneralMsg that carries an array of method entries, null until set.
 */
package com.torlelin.device.wp.messages;

public class WPGetMethodsMsg extends WPGeneralMsg {
	WPMethodMsg[] methods;

	public WPMethodMsg[] getMethods() {
		return methods;
	}

	public void setMethods(WPMethodMsg[] methods) {
		this.methods = methods;
	}

}
