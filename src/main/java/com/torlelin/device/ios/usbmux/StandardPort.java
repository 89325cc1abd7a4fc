/*
 * Concrete named port: only this package can create one, it matches only itself, and it prints as
 * name(port), e.g. ssh(22).
 */
package com.torlelin.device.ios.usbmux;

public final class StandardPort extends Port {
	private final String name;

	StandardPort(int port, String name) {
		super(port);
		this.name = name;
	}

	@Override
	public String name() {
		return this.name;
	}
	
	@Override
	public boolean matches(StandardPort other) {
		return this == other;
	}

	@Override
	public String toString() {
		return this.name + '(' + getPort() + ')';
	}
}
