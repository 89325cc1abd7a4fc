package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.element.UnimplementedCommand;

/**
 * The agent can set the location providers but not read them, so a toggle answers
 * UNIMPLEMENTED_COMMAND.
 */
public class ToggleLocationServicesHandler extends UnimplementedCommand {
}
