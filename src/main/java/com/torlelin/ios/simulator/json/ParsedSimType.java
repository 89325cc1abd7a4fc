package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

/**
 * One entry of "devicetypes" in the simulator list JSON.
 */
@DontObfuscate
public class ParsedSimType {
	public final String name;
	public final String identifier;

	/**
	 * Private, so no code outside this class can create instances.
	 */
	private ParsedSimType(String name, String identifier) {
		this.name = name;
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}
}
