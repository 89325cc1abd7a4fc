/*
 * Contract for executors: createCommand builds a runner, setPlatform sets session data for later
 * commands, and reset clears it.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.state.SessionData;
import com.google.common.collect.ImmutableMap;

public interface CommandExecutor2 {

	void reset();

	CommandRunner createCommand(WebDriverCommand commandName, ImmutableMap<String, Object> params);

	CommandRunner createCommand(WebDriverCommand commandName);

	void setPlatform(SessionData platform);
}
