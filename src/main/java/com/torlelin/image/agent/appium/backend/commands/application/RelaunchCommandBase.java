package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.concurrent.TimeUnit;

abstract class RelaunchCommandBase extends BaseCommand {

    // Sends the app to background and, if a positive delay is given, launches it again after it
    protected void relaunchApp(String identifier) {
        api.deviceAction("Home");
        // Zero or negative leaves the app in the background with no relaunch.
        final int seconds = getInt("seconds");
        if (seconds > 0) {
            // Example: 5 seconds becomes 5000 ms; intValue truncates values past the int range.
            Long millis = TimeUnit.SECONDS.toMillis(seconds);
            api.sleep(millis.intValue());
            api.launch(identifier, false, false);
        }
    }
}
