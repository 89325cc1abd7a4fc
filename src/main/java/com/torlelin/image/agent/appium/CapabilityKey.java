/*
 * Keys under which per-app capability values are stored in Capabilities.
 */
package com.torlelin.image.agent.appium;

public enum  CapabilityKey {INSTALL, INSTRUMENT , URL, NO_RESET, LAUNCH }
