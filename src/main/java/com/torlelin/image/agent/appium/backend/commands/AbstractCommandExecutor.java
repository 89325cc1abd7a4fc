/*
 * Builds command objects by reflection and gives each one the shared driver API, the current
 * session data, the request parameters and this executor. Subclasses pick the handler class for
 * each command. Data given to setPlatform reaches every command built afterwards, until reset sets
 * it back to null.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.appium.backend.commands.session.SessionConfigurer;
import com.torlelin.image.agent.appium.backend.state.SessionData;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

abstract class AbstractCommandExecutor implements CommandExecutor2 {

	private SessionData platform = null;
	private final AppiumDriverApi api;

	protected AbstractCommandExecutor(Controller cloud) {
		this.api = new ControllerAdapter(cloud);
	}

	protected CommandRunner instantiate(Class<? extends BaseCommand> clazz, ImmutableMap<String, Object> params) {
		if (platform == null && clazz != SessionConfigurer.class) {
			// a missing platform is not rejected here
		}

		Constructor[] constructors = clazz.getConstructors();
		BaseCommand instance = null;
		try {
			// Uses the first public constructor, called with no arguments. If construction throws,
			// the stack trace is printed and null is returned below.
			instance = (BaseCommand) constructors[0].newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		if (instance == null) {
			return null;
		}
		instance.setApi(api);
		instance.setPlatform(platform);
		instance.setParams(params);
		instance.setExecutor(this);
		return instance;
	}

	@Override public CommandRunner createCommand(WebDriverCommand command) {
		// Without parameters the command gets an empty map, so its parameter lookups find no keys.
		return createCommand(command, ImmutableMap.of());
	}

	@Override
	public void reset() {
		platform = null;
	}

	@Override
	public void setPlatform(SessionData platform) {
		this.platform = platform;
	}
}
