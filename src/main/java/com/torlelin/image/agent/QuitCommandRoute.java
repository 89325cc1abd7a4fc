/*
 * Handles the WebDriver quit command. The inherited CommandRestlet handling runs first, and then
 * the session is dropped from the server's session map.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.appium.backend.commands.CommandExecutor2;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;

import org.restlet.Request;
import org.restlet.Response;

class QuitCommandRoute extends CommandRestlet {

	final AppiumServer server;

	public QuitCommandRoute(AppiumServer server, WebDriverCommand command) {
		super(server, command);
		this.server = server;
	}

	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);
		String sessionId = getSessionId(request);
		CommandExecutor2 entry = server.sessions.get(sessionId);
		// Removal happens only after the command has run, so the executor stays registered while
		// quit is processed.
		if (entry != null) {
			synchronized (this) {
				server.sessions.remove(sessionId);
			}
		}
	}
}
