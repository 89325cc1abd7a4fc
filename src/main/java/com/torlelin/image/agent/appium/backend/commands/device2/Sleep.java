/*
 * Pauses for the number of milliseconds in the ms parameter by delegating to the API.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Sleep extends BaseCommand {
    @Override
    protected void runCommand() {
        int ms = getInt("ms");
        api.sleep(ms);
    }
}
