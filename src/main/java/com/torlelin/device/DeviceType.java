/*
 * Lists the device platforms; DeviceUtils treats IOS and IOS_APP as one family.
 */
package com.torlelin.device;

public enum DeviceType
{
	DUMMY, ANDROID, IOS, IOS_APP, BB, VNC, WP8, WINDOWS, UNKNOWN
}
