/*
 * Top-level shape of the simctl list JSON that Gson maps into: devices grouped under runtime keys,
 * plus the runtime and device-type lists.
 */
package com.torlelin.ios.simulator.json;

import com.torlelin.utils.DontObfuscate;

import java.util.List;
import java.util.Map;

@DontObfuscate
class ParsedSimObjectContainer {
	public final Map<String, List<ParsedSimInfo>> devices;
	public final List<ParsedSimRuntime> runtimes;
	public final List<ParsedSimType> devicetypes;
	
	private ParsedSimObjectContainer(Map<String, List<ParsedSimInfo>> devices, List<ParsedSimRuntime> runtimes, List<ParsedSimType> devicetypes) {
		this.devices = devices;
		this.runtimes = runtimes;
		this.devicetypes = devicetypes;
	}
}
