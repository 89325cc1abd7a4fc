/*
 * Command payload of type INIT that adds no fields of its own.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class InitDeviceProperties extends Command {

	public static final String TYPE = "INIT";

	public InitDeviceProperties() {
		super(TYPE);
	}
}
