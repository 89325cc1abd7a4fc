/*
 * Supplies the UI port class for Android devices and builds each port by casting the device to
 * BaseDevice2, so other device classes throw ClassCastException.
 */
package com.torlelin.device;

import imagestudio.ui.AndroidUiPort;

final class AndroidDriverFactory implements UiPortFactory
{

	@Override
	public Class<? extends UiPort> getPortClass()
	{
		return AndroidUiPort.class;
	}

	@Override
	public UiPort createPort(Device device)
	{
		return new AndroidUiPort((BaseDevice2) device);
	}
}
