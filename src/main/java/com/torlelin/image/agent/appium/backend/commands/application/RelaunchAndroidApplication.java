/*
 * Relaunches the Android app through the shared base routine, identifying it by the component name
 * from the parsed app capabilities.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;

public class RelaunchAndroidApplication extends RelaunchCommandBase {

    @Override
    public void runCommand() {
        platform.transform(CapabilityParser::getAppCapabilities)
                .ifPresent(c -> relaunchApp(c.getComponentName()));
    }
}
