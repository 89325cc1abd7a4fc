package com.torlelin.device;

import com.torlelin.image.agent.iphone.iosbridge.IosDevice;

/**
 * Adds or removes listeners for an iOS bridge device.
 */
public interface IosBridgeListener {
	void addListener(IosDevice iosBridge);
	void removeListener(IosDevice iosBridge);
}
