/*
 * Locator request that Gson serializes into the JSON command sent to the device.
 */
package com.torlelin.image.agent.bb.uinative;

public class BBLocatorCommand {
	public String method;
	public String value;
	public int index = 0;
	public String operation = null;
	public String newValue;
}
