/*
 * Parses the whole simctl JSON on every call and returns one of its three collections, chosen by
 * the requested class. Any other class falls through and gets an empty list.
 */
package com.torlelin.ios.simulator.json;

import com.google.gson.GsonBuilder;

import java.util.LinkedList;
import java.util.List;

public class SimJsonParser {
	public static <T> List<T> parseObjects(String json, Class<T> clazz) {
		final ParsedSimObjectContainer container = new GsonBuilder().create().fromJson(json, ParsedSimObjectContainer.class);
		final LinkedList<T> result = new LinkedList<>();
		
		if (clazz == ParsedSimInfo.class) {
			// devices are grouped by runtime; the group key is kept on each device
			container.devices.forEach((key, value) -> {
				value.forEach(sim -> {
					sim.runtimeIdentifier = key;
					result.add((T)sim);
				});
			});
		} else if (clazz == ParsedSimType.class) {
		    // Device types and runtimes are copied as they are, in JSON order.
		    container.devicetypes.forEach(type -> result.add((T)type));
		} else if (clazz == ParsedSimRuntime.class) {
		    container.runtimes.forEach(runtime -> result.add((T)runtime));
		}
		
		return result;
	}
}
