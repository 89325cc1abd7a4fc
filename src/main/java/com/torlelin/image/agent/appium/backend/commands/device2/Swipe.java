/*
 * Swipes the screen in the requested direction, passing the offset and duration parameters to the
 * API as given.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class Swipe extends BaseCommand {
    @Override
    protected void runCommand() {
        int offset = getInt("offset");
        int duration = getInt("duration");
        api.swipe(getStringParam("direction"), offset, duration);
    }
}
