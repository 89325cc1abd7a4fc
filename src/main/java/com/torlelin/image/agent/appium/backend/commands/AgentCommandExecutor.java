/*
 * Android executor, as created by CommandFactory.forAndroid: maps each WebDriverCommand to its
 * handlerClass and builds it through the shared instantiate path.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.google.common.collect.ImmutableMap;

class AgentCommandExecutor extends AbstractCommandExecutor {
	AgentCommandExecutor(Controller cloud) {
		super(cloud);
	}

	@Override
	public CommandRunner createCommand(WebDriverCommand commandName, ImmutableMap<String, Object> params) {
		return instantiate(commandName.handlerClass, params);
	}

}
