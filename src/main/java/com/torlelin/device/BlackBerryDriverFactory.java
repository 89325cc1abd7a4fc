/*
 * Supplies the BlackBerry UI port class and builds a port per device.
 */
package com.torlelin.device;

import com.torlelin.image.agent.blackberry.BlackBerryDevice2;

import imagestudio.ui.BlackBerryUiPort;

final class BlackBerryDriverFactory implements UiPortFactory
{

	@Override
	public Class<? extends UiPort> getPortClass()
	{
		return BlackBerryUiPort.class;
	}

	@Override
	public UiPort createPort(Device device)
	{
		// The cast throws ClassCastException unless the device is a BlackBerryDevice2.
		return new BlackBerryUiPort((BlackBerryDevice2) device);
	}
}
