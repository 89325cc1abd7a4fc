/*
 * Returns the text of a visual dump, requested as Native or WEB depending on whether the target is
 * native.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetVisualDump extends BaseCommand {

    @Override
    protected void runCommand() {
        String appType = platform.getTarget().isNative() ? "Native" : "WEB";
        setResult(api.getVisualDump(appType).get("text"));
    }

}
