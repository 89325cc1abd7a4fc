/*
 * Sends the "{ENTER}" token as plain text to the api, with no element lookup or result.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Mimics pressing the enter key.
 *
 */
public class EnterKeyCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		api.sendText("{ENTER}");
	}

}
