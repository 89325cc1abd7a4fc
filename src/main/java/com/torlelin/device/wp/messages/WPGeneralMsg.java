package com.torlelin.device.wp.messages;

/**
 * A reply of the Windows Phone device service: an error flag and a value, which holds the error
 * text when the flag is set.
 */
public class WPGeneralMsg {
	/**
	 * A fresh message reads as a success with a null value until the setters are used.
	 */
	boolean error = false;
	String value = null;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
