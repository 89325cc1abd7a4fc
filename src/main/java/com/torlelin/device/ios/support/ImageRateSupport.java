package com.torlelin.device.ios.support;

import com.torlelin.device.BaseDevice;

/**
 * Devices reached through a cloud agent keep a frame rate: a rate of 0 (off) or of 30 s and more
 * would leave the agent's socket idle past its timeout.
 */
public class ImageRateSupport {
	public static boolean restrictsImageRate(BaseDevice device) {
		// Only remote devices restrict the rate; local ones accept any rate.
		return device.isRemote();
	}
}
