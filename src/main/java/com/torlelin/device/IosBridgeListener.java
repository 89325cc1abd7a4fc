package com.torlelin.device;

import com.torlelin.image.agent.iphone.iosbridge.IosDevice;

/**
 * Told when an iOS bridge device connects or disconnects.
 */
public interface IosBridgeListener {
	void iosDeviceConnected(IosDevice iosBridge);
	void iosDeviceDisconnected(IosDevice iosBridge);
}
