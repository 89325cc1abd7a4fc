/*
 * Command payload of type ORIENTATION with two flags, query and portrait, both false unless set.
 * Each setter returns this, so a caller can build the command in one chained expression.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class OrientationCommandProperties extends Command {

	public static final String TYPE = "ORIENTATION";

	private boolean query;
	private boolean portrait;

	public OrientationCommandProperties() {
		super(TYPE);
	}

	public boolean isQuery() {
		return query;
	}

	public OrientationCommandProperties setQuery(boolean query) {
		this.query = query;
		return this;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public OrientationCommandProperties setPortrait(boolean portrait) {
		this.portrait = portrait;
		return this;
	}

}
