/*
 * Relaunches the iOS app through the shared base routine, identifying it by the bundle id from the
 * parsed bundle capabilities.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;

public class RelaunchIosApplication extends RelaunchCommandBase {

    @Override
    public void runCommand() {
        platform.transform(CapabilityParser::getBundleCapabilities)
                .ifPresent(c -> relaunchApp(c.bundleId));
    }

}
