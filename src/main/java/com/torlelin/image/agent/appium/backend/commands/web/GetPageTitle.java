/*
 * Returns the page title by running JavaScript that assigns document.title to result, then reading
 * the reply's text entry.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetPageTitle extends BaseCommand {

    @Override
    protected void runCommand() {
        setResult(api.hybridRunJavascript("", 0, "var result = document.title")
                .get("text"));
    }
}
