/*
 * Goes back one step: a native target gets a device Back action, while other targets use browser
 * history.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class NavigateBack extends BaseCommand {

    @Override
    protected void runCommand() {
        if (platform.getTarget().isNative()) {
            api.deviceAction("Back");
        } else {
            BrowserNavigation.goBack(api);
        }
    }
}
