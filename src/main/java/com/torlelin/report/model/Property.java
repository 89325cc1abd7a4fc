package com.torlelin.report.model;

/**
 * A key/value entry of ResultDebugProperties, ordered by key.
 */
public class Property implements Comparable<Property> {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(Property o) {
		// String.valueOf turns a null key into the text "null", so a null key sorts like that text
		// instead of throwing.
		return String.valueOf(key).compareTo(String.valueOf(o.key));
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
