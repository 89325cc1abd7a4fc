/*
 * Closes the on-screen keyboard by delegating directly to the device API.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class CloseKeyboard extends BaseCommand {
    @Override
    protected void runCommand() {
        api.closeKeyboard();
    }
}
