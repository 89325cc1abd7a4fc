package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.element.UnimplementedCommand;

/**
 * The agent cannot read the screen lock state, so this answers UNIMPLEMENTED_COMMAND.
 */
public class IsLockedHandler extends UnimplementedCommand {
}
