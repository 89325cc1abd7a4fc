/*
 * Mutable holder for an xpath, a key/value pair and a flag.
 */
package com.torlelin.recorder;

public class ElementSelector {

	public ElementSelector() {
	}

	public boolean flagged = false;

	public String xpath = null;
	public String key = null;
	public String value = null;
}
