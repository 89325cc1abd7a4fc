/*
 * Sets the command result to whatever the API returns for device information.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetDeviceState extends BaseCommand {
    @Override
    protected void runCommand() {
        setResult(api.getDevicesInformation2());
    }
}
