/*
 * Always goes back through browser history, whatever the current target type.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class NavigateBackWeb extends BaseCommand {

    @Override
    protected void runCommand() {
        BrowserNavigation.goBack(api);
    }
}
