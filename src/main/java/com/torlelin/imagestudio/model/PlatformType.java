/*
 * Enum of two platform kinds, each labelled with its constant name.
 */
package com.torlelin.imagestudio.model;

import org.apache.log4j.Logger;

public enum PlatformType {
	//@formatter:off
	NATIVE("NATIVE"),
	WEB("WEB");
	//@formatter:on

	private static Logger _log = Logger.getLogger(ImageProject.class);

	private String label;

	private PlatformType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Matches the label ignoring case, so "web" matches WEB.
	 */
	public boolean is(String str) {
		return label.equalsIgnoreCase(str);
	}
}
