/*
 * Ordered list of key/value debug pairs: put always appends, so duplicate keys are kept, and get
 * returns the value of the first match.
 */
package com.torlelin.report.model;

import java.util.ArrayList;
import java.util.Collections;

public class ResultDebugProperties {

	ArrayList<Property> properties = new ArrayList<>();


	public ArrayList<Property> getProperties() {
		return properties;
	}

	public void put(String key, String value) {
		Property prp = new Property();
		prp.setKey(key);
		prp.setValue(value);
		properties.add(prp);
	}

	/**
	 * Gives null for a null key or a key not found.
	 */
	public String get(String key) {
		if (key == null || properties == null)
			return null;

		for (Property property : properties) {
			if (key.equals(property.getKey()))
				return property.getValue();
		}

		return null;
	}

	public void sort() {
		Collections.sort(properties);
	}
}
