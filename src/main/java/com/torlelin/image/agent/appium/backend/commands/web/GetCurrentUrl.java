/*
 * Returns the page URL by running JavaScript that assigns document.URL to result, then reading the
 * reply's text entry.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetCurrentUrl extends BaseCommand {

    @Override
    protected void runCommand() {
        setResult(api
                .hybridRunJavascript("", 0, "var result = document.URL")
                .get("text"));
    }
}
