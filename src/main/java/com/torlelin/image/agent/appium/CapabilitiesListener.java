/*
 * Callback that receives an app's capabilities and an enabled flag computed from the current
 * device.
 */
package com.torlelin.image.agent.appium;

public interface CapabilitiesListener {
    void applyCapabilities(Capabilities capabilities, boolean isEnabled);
}
