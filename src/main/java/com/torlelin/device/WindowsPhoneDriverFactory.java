/*
 * Supplies the Windows Phone UI port class and wraps each device, cast to WPDeviceImpl, in a new
 * port.
 */
package com.torlelin.device;

import com.torlelin.image.agent.wp.WPDeviceImpl;

import imagestudio.ui.WindowsPhoneUiPort;

final class WindowsPhoneDriverFactory implements UiPortFactory
{

	@Override
	public Class<? extends UiPort> getPortClass()
	{
		return WindowsPhoneUiPort.class;
	}

	@Override
	public UiPort createPort(Device device)
	{
		return new WindowsPhoneUiPort((WPDeviceImpl) device);
	}
}
