/*
 * Command payload of type REBOOT carrying an integer timeout, which is zero unless set; setTimeout
 * returns this for chaining.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class RebootDeviceProperties extends Command {

	public static final String TYPE = "REBOOT";

	private int timeout;

	public RebootDeviceProperties() {
		super(TYPE);
	}

	public int getTimeout() {
		return timeout;
	}

	public RebootDeviceProperties setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

}
