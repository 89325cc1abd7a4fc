package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * For commands that are yet to be implemented; always fails with UNIMPLEMENTED_COMMAND.
 *
 */
public class UnimplementedCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		// The exception carries the error code that is reported back to the client.
		throw new STAppiumException(ErrorCode.UNIMPLEMENTED_COMMAND);
	}

}
