/*
 * Factory that UiPortRegistry returns in legacy mode. Each createPort call returns a new
 * UilessPort, whatever the device.
 */
package com.torlelin.device;

class UilessUiPortFactory implements UiPortFactory {

	final UiPortRegistry registry;

	UilessUiPortFactory(UiPortRegistry registry) {
		this.registry = registry;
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
