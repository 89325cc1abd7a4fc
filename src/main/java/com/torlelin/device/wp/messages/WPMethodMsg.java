/*
 * Holds one method prototype string behind a plain getter and setter.
 */
package com.torlelin.device.wp.messages;

public class WPMethodMsg {
	String prototype;

	public String getPrototype() {
		return prototype;
	}

	public void setPrototype(String prototype) {
		this.prototype = prototype;
	}
}
