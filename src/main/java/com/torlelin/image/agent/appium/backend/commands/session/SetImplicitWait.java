/*
 * Sets the API default timeout from ms only when type is implicit in any case; other timeout types
 * are accepted and ignored.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SetImplicitWait extends BaseCommand {
    @Override
    protected void runCommand() {
        String type = getStringParam("type");
        int ms = getInt("ms");
        if ("implicit".equalsIgnoreCase(type)) {
            api.setDefaultTimeout2(ms);
        }
    }
}
