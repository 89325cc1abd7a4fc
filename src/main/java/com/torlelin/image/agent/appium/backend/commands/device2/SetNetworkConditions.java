package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Clears network conditions; no parameters are read.
 */
public class SetNetworkConditions extends BaseCommand {
    @Override
    protected void runCommand() {
        // An empty profile with no duration resets the network conditions
        api.setNetworkConditions("", 0);
    }
}
