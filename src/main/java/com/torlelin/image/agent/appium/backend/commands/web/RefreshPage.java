/*
 * Reloads the current page by running window.location.reload() through the hybrid JavaScript call.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class RefreshPage extends BaseCommand {

    @Override
    protected void runCommand() {
        api.hybridRunJavascript("", 0, "window.location.reload()");
    }
}
