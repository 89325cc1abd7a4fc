/*
 * Forwards the request's action parameter to the device API without checking the action name.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class PerformDeviceAction extends BaseCommand {
    @Override
    protected void runCommand() {
        api.deviceAction(getStringParam("action"));
    }
}
