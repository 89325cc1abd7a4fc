/*
 * One runtime entry from simctl JSON, filled by Gson. Its name serves as the key when runtimes are
 * indexed and device groups are matched, and its version drives the minimum-version check.
 */
package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class ParsedSimRuntime {
	public final String buildversion;
	public final String availability;
	public final String name;
	public final String identifier;
	public final String version;
	
	private ParsedSimRuntime(String buildversion, String availability, String name, String identifier, String version) {
		this.buildversion = buildversion;
		this.availability = availability;
		this.name = name;
		this.identifier = identifier;
		this.version = version;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getName() {
		return name;
	}
}
