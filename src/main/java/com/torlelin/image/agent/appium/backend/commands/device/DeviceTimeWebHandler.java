package com.torlelin.image.agent.appium.backend.commands.device;

/**
 * iOS side of the device time; the device property is the same.
 */
public class DeviceTimeWebHandler extends DeviceTimeHandler {
}
