/*
 * Installs the app at the command's appPath parameter, passing false for both install flags.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class InstallApplication extends BaseCommand {

    @Override
    protected void runCommand() {
        api.install(getStringParam("appPath"), false, false);
    }
}
