package com.torlelin.device;

import com.torlelin.image.agent.blackberry.BBDeviceImpl;

import imagestudio.uiport.BBUiPort;

final class BlackBerryDriverFactory implements UiPortFactory
{

	@Override
	public Class<? extends UiPort> getPortClass()
	{
		return BBUiPort.class;
	}

	@Override
	public UiPort createPort(Device device)
	{
		// The cast fails with ClassCastException unless the device is a BBDeviceImpl.
		return new BBUiPort((BBDeviceImpl) device);
	}
}
