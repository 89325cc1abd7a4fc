/*
 * The Device type that BlackBerryDevice and ScreenshotPoller close after repeated failures.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.Device;

public interface DeviceHandle extends Device {
}
