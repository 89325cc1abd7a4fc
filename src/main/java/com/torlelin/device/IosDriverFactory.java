/*
 * Builds iOS UI ports; one instance serves IOS and IOS_APP, and the cast requires a BaseIosDevice.
 */
package com.torlelin.device;

import imagestudio.ui.IosUiPort;

final class IosDriverFactory implements UiPortFactory
{

	@Override
	public Class<? extends UiPort> getPortClass()
	{
		return IosUiPort.class;
	}

	@Override
	public UiPort createPort(Device device)
	{
		return new IosUiPort((BaseIosDevice) device);
	}
}
