/*
 * Launches the app named by the bundleId parameter, passing false for both launch flags.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class LaunchApp extends BaseCommand {
    @Override
    protected void runCommand() {
        api.launch(getStringParam("bundleId"), false, false);
    }
}
