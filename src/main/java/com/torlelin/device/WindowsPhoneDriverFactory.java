package com.torlelin.device;

import com.torlelin.image.agent.wp.WPDeviceImpl;

import imagestudio.uiport.WPUiPort;

final class WindowsPhoneDriverFactory implements UiPortFactory
{

	@Override
	public Class<? extends UiPort> getPortClass()
	{
		return WPUiPort.class;
	}

	@Override
	public UiPort createPort(Device device)
	{
		// The cast fails with ClassCastException unless the device is a WPDeviceImpl.
		return new WPUiPort((WPDeviceImpl) device);
	}
}
