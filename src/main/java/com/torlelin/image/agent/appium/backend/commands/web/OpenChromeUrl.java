/*
 * Opens the url parameter through the shared base using the chrome: scheme.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

public class OpenChromeUrl extends OpenBrowserUrl {

    @Override
    protected void runCommand() {
        openUrl("chrome:");
    }
}
