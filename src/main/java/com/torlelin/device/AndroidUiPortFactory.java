/*
 * Creates an AndroidUiPort. The device must be a BaseDevice2, otherwise the cast in createPort
 * throws ClassCastException.
 */
package com.torlelin.device;

import imagestudio.ui.AndroidUiPort;

class AndroidUiPortFactory implements UiPortFactory {

	final UiPortSelector factory;

	AndroidUiPortFactory(UiPortSelector factory) {
		this.factory = factory;
	}

	@Override
	public Class<? extends UiPort> getPortClass() {
		return AndroidUiPort.class;
	}

	@Override
	public UiPort createPort(Device device) {
		return new AndroidUiPort((BaseDevice2) device);
	}

}
