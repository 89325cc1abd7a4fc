/*
 * Picks the executor per platform: Android uses each command's handlerClass, iOS its
 * webHandlerClass.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;

public abstract class CommandFactory {

	public static CommandExecutor2 forAndroid(Controller cloud) {
		return new AgentCommandExecutor(cloud);
	}

	public static CommandExecutor2 forIos(Controller controller) {
		return new DriverCommandExecutor(controller);
	}
}
