/*
 * iOS executor, as created by CommandFactory.forIos: maps each WebDriverCommand to its
 * webHandlerClass and builds it through the shared instantiate path.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.google.common.collect.ImmutableMap;

class DriverCommandExecutor extends AbstractCommandExecutor {
	DriverCommandExecutor(Controller controller) {
		super(controller);
	}

	@Override
	public CommandRunner createCommand(WebDriverCommand commandName, ImmutableMap<String, Object> params) {
		return instantiate(commandName.webHandlerClass, params);
	}

}
