/*
 * Closes the iOS app named by the bundle id in the platform's parsed bundle capabilities, and does
 * nothing when those are absent.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseIosApplication extends BaseCommand {

    @Override
    protected void runCommand() {
        platform.transform(com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser::getBundleCapabilities)
                .ifPresent(d -> api.applicationClose(d.bundleId));
    }
}
