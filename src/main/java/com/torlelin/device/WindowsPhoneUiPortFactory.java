/*
 * Creates a WindowsPhoneUiPort for the WP8 devices that UiPortSelector picks. The device must be a
 * WPDeviceImpl, or the cast throws ClassCastException.
 */
package com.torlelin.device;

import com.torlelin.image.agent.wp.WPDeviceImpl;

import imagestudio.ui.WindowsPhoneUiPort;

class WindowsPhoneUiPortFactory implements UiPortFactory {

	final UiPortSelector factory;

	WindowsPhoneUiPortFactory(UiPortSelector factory) {
		this.factory = factory;
	}

	@Override
	public Class<? extends UiPort> getPortClass() {
		return WindowsPhoneUiPort.class;
	}

	@Override
	public UiPort createPort(Device device) {
		return new WindowsPhoneUiPort((WPDeviceImpl) device);
	}

}
