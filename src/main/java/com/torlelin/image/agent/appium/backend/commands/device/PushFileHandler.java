package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.element.UnimplementedCommand;

/**
 * The agent has no call that writes a file onto the device, so this answers UNIMPLEMENTED_COMMAND.
 */
public class PushFileHandler extends UnimplementedCommand {
}
