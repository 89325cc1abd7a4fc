package com.torlelin.device;

import com.torlelin.image.agent.blackberry.BlackBerryDevice2;

import imagestudio.ui.BlackBerryUiPort;

class BlackBerryUiPortFactory implements UiPortFactory {

	final UiPortSelector factory;

	BlackBerryUiPortFactory(UiPortSelector factory) {
		this.factory = factory;
	}

	@Override
	public Class<? extends UiPort> getPortClass() {
		return BlackBerryUiPort.class;
	}

	@Override
	public UiPort createPort(Device device) {
		// The cast requires the device to be a BlackBerryDevice2; any other device throws
		// ClassCastException.
		return new BlackBerryUiPort((BlackBerryDevice2) device);
	}

}
