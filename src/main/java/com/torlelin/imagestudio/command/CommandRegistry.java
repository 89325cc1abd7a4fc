package com.torlelin.imagestudio.command;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The catalogue of script commands (commands.properties beside this class, keyed by method), and the
 * parameters of each command built by CommandFactory.
 */
public class CommandRegistry {
	private static final CommandRegistry instance = new CommandRegistry();
	/**
	 * Insertion order is the order stringPropertyNames returned, not the order of lines in the
	 * file.
	 */
	private final Map<String, List<Command2>> commands = new LinkedHashMap<>();

	private CommandRegistry() {
		Properties catalogue = new Properties();
		// A missing file gives a null stream, and Properties.load(null) throws
		// NullPointerException. That is why it is caught with IOException: both end as
		// IllegalStateException.
		try (InputStream in = CommandRegistry.class.getResourceAsStream("commands.properties")) {
			catalogue.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("Can't read the command catalogue", e);
		}
		for (String method : catalogue.stringPropertyNames()) {
			// Value layout is name|type|version|returnType|returnKey|params, with an optional
			// seventh field. The limit -1 keeps trailing empty fields, so "Tap|object|1|VOID||"
			// still gives fields 4 and 5 as empty strings. Fewer than six fields throws
			// ArrayIndexOutOfBoundsException.
			String[] f = catalogue.getProperty(method).split("\\|", -1);
			Command2 command = new Command2();
			command.setMethod(method);
			command.setName(f[0]);
			command.setDisplayName(f[0]);
			// An unknown type, a bad version or an unknown return type throws here and fails
			// creation of the singleton.
			command.setType(CommandType.valueOf(f[1]));
			command.setVersion(Integer.parseInt(f[2]));
			command.setReturnType(ReturnType.valueOf(f[3]));
			command.setReturnKey(f[4].isEmpty() ? null : f[4]);
			List<Parameter2> parameters = new ArrayList<>();
			// Each parameter is name:kind or name:kind:default. The limit 3 keeps further colons
			// in the default, e.g. "text:string:a:b" has default "a:b".
			for (String p : f[5].isEmpty() ? new String[0] : f[5].split(",")) {
				String[] q = p.split(":", 3);
				parameters.add(new Parameter2(q[0], ElementKind.valueOf(q[1]), q.length > 2 ? q[2] : null));
			}
			command.setParameters(parameters, !parameters.isEmpty());
			// Web zones are allowed unless a seventh field is exactly native.
			command.setWebEnabled(f.length < 7 || !"native".equals(f[6]));
			// Property keys are unique, so every list built here holds exactly one command.
			commands.computeIfAbsent(method, k -> new ArrayList<>()).add(command);
		}
	}

	public static CommandRegistry getInstance() {
		return instance;
	}

	/**
	 * New, empty parameters for the named command, as many as it takes.
	 */
	public List<Parameter2> createParameters(String commandName, int count) {
		// Each parameter starts with no name, kind string and no value. A count of 0 gives an
		// empty list, and a negative count throws IllegalArgumentException.
		List<Parameter2> parameters = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			parameters.add(new Parameter2());
		}
		return parameters;
	}

	/**
	 * The overloads of the command with this method name, or null when there is none.
	 */
	public List<Command2> getCommands(String method) {
		return commands.get(method);
	}

	public Command2 getCommand(String method) {
		List<Command2> list = commands.get(method);
		// The first overload, or null for an unknown method.
		return list == null ? null : list.get(0);
	}

	/**
	 * The commands whose name (before its parameter list) or method is the given name, in any case.
	 */
	public List<Command2> getCommandsByName(String name) {
		List<Command2> found = new ArrayList<>();
		for (List<Command2> list : commands.values()) {
			for (Command2 command : list) {
				// Everything from the first parenthesis is dropped, e.g. "Click(zone)" matches
				// "click".
				String shortName = command.getName().replaceFirst("\\(.*", "");
				if (shortName.equalsIgnoreCase(name) || command.getMethod().equalsIgnoreCase(name)) {
					found.add(command);
				}
			}
		}
		// No match returns the immutable empty list, so callers must not add to the result.
		return found.isEmpty() ? Collections.emptyList() : found;
	}
}
