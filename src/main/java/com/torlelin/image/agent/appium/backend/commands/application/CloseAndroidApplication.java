/*
 * Closes the Android app whose package name comes from the platform's parsed app capabilities;
 * when no capabilities are present, nothing happens.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseAndroidApplication extends BaseCommand {

    @Override
    protected void runCommand() {
        platform.transform(com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser::getAppCapabilities)
                .ifPresent(capabilities -> api.applicationClose(capabilities.packageName));
    }
}
