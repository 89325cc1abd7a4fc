package com.torlelin.device.wp.messages;

/**
 * One monitor sample: the name of the measure and its value.
 */
public class WPSampleMsg {
	/**
	 * There are no setters, so only code in this package can fill these fields.
	 */
	String name;
	String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
