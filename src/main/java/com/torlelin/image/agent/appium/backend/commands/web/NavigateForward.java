/*
 * Moves the browser forward one history entry by running window.history.forward() in the web
 * context.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class NavigateForward extends BaseCommand {

    @Override
    protected void runCommand() {
        api.hybridRunJavascript("", 0, "window.history.forward()");
    }
}
