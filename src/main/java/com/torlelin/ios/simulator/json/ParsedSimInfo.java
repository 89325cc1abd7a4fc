/*
 * Gson-filled record of one simulator device from simctl JSON. runtimeIdentifier and
 * runtimeVersion stay mutable because the parser and the checker set them after parsing.
 */
package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class ParsedSimInfo {
	public final String state;
	public final String availability;
	public final String name;
	public final String udid;
	public String runtimeIdentifier;
	public String runtimeVersion;
	
	private ParsedSimInfo(String state, String availability, String name, String udid) {
		this.state = state;
		this.availability = availability;
		this.name = name;
		this.udid = udid;
	}
}
