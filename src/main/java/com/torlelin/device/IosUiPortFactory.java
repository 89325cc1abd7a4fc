/*
 * Creates an IosUiPort for non-emulator iOS devices. The device must be a BaseIosDevice, or the
 * cast throws ClassCastException.
 */
package com.torlelin.device;

import imagestudio.ui.IosUiPort;

class IosUiPortFactory implements UiPortFactory {

	final UiPortSelector factory;

	IosUiPortFactory(UiPortSelector factory) {
		this.factory = factory;
	}

	@Override
	public Class<? extends UiPort> getPortClass() {
		return IosUiPort.class;
	}

	@Override
	public UiPort createPort(Device device) {
		return new IosUiPort((BaseIosDevice) device);
	}

}
