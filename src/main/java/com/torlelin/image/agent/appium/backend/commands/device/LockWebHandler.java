package com.torlelin.image.agent.appium.backend.commands.device;

/**
 * iOS side of lock; the device actions are the same.
 */
public class LockWebHandler extends LockHandler {
}
