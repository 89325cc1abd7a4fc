/*
 * Factory that UiPortSelector uses for unsupported device types in legacy mode. Each createPort
 * call returns a new UilessPort.
 */
package com.torlelin.device;

class FallbackUiPortFactory implements UiPortFactory {

	final UiPortSelector factory;

	FallbackUiPortFactory(UiPortSelector factory) {
		this.factory = factory;
	}

	@Override
	public Class<? extends UiPort> getPortClass() {
		return UilessPort.class;
	}

	@Override
	public UiPort createPort(Device device) {
		return new UilessPort();
	}

}
