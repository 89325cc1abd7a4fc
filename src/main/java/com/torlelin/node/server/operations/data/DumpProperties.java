/*
 * Command payload of type DUMP carrying two flags, instrumented and web, both false unless set;
 * each setter returns the same object, so calls can be chained.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class DumpProperties extends Command {

	public static final String TYPE = "DUMP";

	private boolean instrumented;
	private boolean web;

	public DumpProperties() {
		super(TYPE);
	}

	public boolean isInstrumented() {
		return instrumented;
	}

	public DumpProperties setInstrumented(boolean instrumented) {
		this.instrumented = instrumented;
		return this;
	}

	public boolean isWeb() {
		return web;
	}

	public DumpProperties setWeb(boolean web) {
		this.web = web;
		return this;
	}

}
