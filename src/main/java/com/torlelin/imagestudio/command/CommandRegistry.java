package com.torlelin.imagestudio.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives each command built by CommandFactory its list of parameters.
 */
public class CommandRegistry {
	private static final CommandRegistry instance = new CommandRegistry();

	public static CommandRegistry getInstance() {
		return instance;
	}

	/**
	 * New, empty parameters for the named command, as many as it takes.
	 */
	public List<Parameter2> createParameters(String commandName, int count) {
		List<Parameter2> parameters = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			parameters.add(new Parameter2());
		}
		return parameters;
	}
}
