/*
 * Opens the url parameter through the shared base using the safari: scheme.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

public class OpenSafariUrl extends OpenBrowserUrl {

    @Override
    protected void runCommand() {
        openUrl("safari:");
    }
}
