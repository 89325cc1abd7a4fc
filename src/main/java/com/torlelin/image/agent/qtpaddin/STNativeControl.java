/*
 * Runs agent commands on a native control by name. execute looks up the registered commands with
 * that name and keeps object commands of version 2 or later. For each candidate it binds
 * parameters from the caller's arguments and supplies the zone, element and index values itself.
 * The first candidate that binds completely is invoked by reflection on the controller through
 * reflectiveCallCommand, which turns the result into a status map. If no candidate fits, the error
 * lists the signatures that are accepted.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.AgentCommands;
import com.torlelin.imagestudio.command.Command2;
import com.torlelin.imagestudio.command.CommandRegistry;
import com.torlelin.imagestudio.command.CommandType;
import com.torlelin.imagestudio.command.ElementKind;
import com.torlelin.imagestudio.command.Parameter2;
import com.torlelin.imagestudio.command.ReturnType;
import com.torlelin.imagestudio.model.ImageLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class STNativeControl extends MObject {

	/**
	 * Constructs an STNativeControl Object
	 *
	 * @param properties      a list of its properties
	 * @param childObjsProps  a list of its children properties
	 * @param description     its description
	 * @param id              its id.
	 * @param initializedFrom describes where it was initialized from.
	 */
	public STNativeControl(Collection<AbstractTestableObject.Property> properties,
	                       Collection<AbstractTestableObject.Property> childObjsProps, String description,
	                       ObjectID id, ObjectID.InitSource initializedFrom) {
		super(properties, childObjsProps, description, id, initializedFrom);
	}

	private static Map<String, AbstractTestableObject.PropertyMeta> propertiesMeta = AbstractTestableObject.getPropsMeta(MObject.class);

	@Override
	public Map<String, Object> execute(String methodName, Object[] args, QtpAddinControllerInterface controller) {
		controller.initCommandParams();
		// First entry of the xpath and index pair; it later fills the element parameter.
		String xPath = (String) getXPathAndIndex()[0];

		List<Command2> commands = CommandRegistry.getInstance().getCommandsByName(methodName);

		if (commands.isEmpty()) {
			return QtpAddinControllerHelper.buildErrorMessageMap("No method named " + methodName + " is found.");
		}

		// shouldReturn ends up true only when a candidate binds fully and the loop breaks.
		// noV2Command records whether any command of version 2 or later exists at all.
		boolean shouldReturn = false;

		Command2 matchedCommand = null;
		Object[] finalArgs = null;
		boolean noV2Command = true;
		for (Iterator<Command2> iterator = commands.iterator(); !shouldReturn && iterator.hasNext(); ) {
			Command2 candidate = iterator.next();
			if (candidate.getVersion() < 2) {
				continue;
			}
			shouldReturn = true;
			noV2Command = false;

			// Commands that are not object commands are skipped, but they still clear noV2Command.
			if (!CommandType.object.equals(candidate.getType())) {
				shouldReturn = false;
				continue;
			}
			finalArgs = new Object[candidate.getParameters().size()];
			boolean zoneWasProvides = false;
			boolean elementWasProvides = false;
			boolean indexWasProvides = false;
			boolean foundBreak = false;
			int finalArgIndex = -1;
			// The first zone parameter becomes NATIVE, the first element parameter becomes this
			// control's xpath, and any integer parameter named index becomes 0. None of these
			// consume a caller argument, so the caller's index is the parameter index minus the
			// number injected. For example, parameters (zone, element, text, index) with args
			// ["OK"] bind to [NATIVE, xpath=..., "OK", 0].
			for (Parameter2 parameter2 : candidate.getParameters()) {
				finalArgIndex++;
				Object providedArg = null;
				if ((finalArgIndex - (zoneWasProvides ? 1 : 0)
						- (elementWasProvides ? 1 : 0)
						- (indexWasProvides ? 1 : 0)) < args.length) {
					providedArg = args[finalArgIndex -
							(zoneWasProvides ? 1 : 0) -
							(elementWasProvides ? 1 : 0) - (indexWasProvides ? 1 : 0)];
				}

				// A break only leaves this switch, so a failed binding sets foundBreak and the
				// check after the switch ends the parameter loop. bool and integer need the exact
				// type or a non-empty default, and an integer default that does not parse also
				// fails. The other types take a String or any non-null default, even an empty one.
				switch (parameter2.getType()) {
					case bool:
						if (providedArg instanceof Boolean) {
							finalArgs[finalArgIndex] = providedArg;
						} else if (providedArg == null) {
							if (parameter2.getDefaultValue() != null && !parameter2.getDefaultValue().isEmpty()) {
								finalArgs[finalArgIndex] = "true".equalsIgnoreCase(parameter2.getDefaultValue());
							} else {
								foundBreak = true;
								break;
							}
						} else {
							foundBreak = true;
							break;
						}
						break;
					case integer:
						if (parameter2.getName().equalsIgnoreCase("index")) {
							indexWasProvides = true;
							finalArgs[finalArgIndex] = 0;
						} else if (providedArg instanceof Integer) {
							finalArgs[finalArgIndex] = providedArg;
						} else if (providedArg == null) {
							if (parameter2.getDefaultValue() != null && !parameter2.getDefaultValue().isEmpty()) {
								try {
									finalArgs[finalArgIndex] = Integer.parseInt(parameter2.getDefaultValue());
								} catch (Exception ex) {
									foundBreak = true;
									break;
								}
							} else {
								foundBreak = true;
								break;
							}
						} else {
							foundBreak = true;
							break;
						}
						break;
					case zone:
						// Only the first zone parameter is injected; a later one is bound like a
						// string argument, and the same holds for element below.
						if (zoneWasProvides) {
							if (providedArg instanceof String) {
								finalArgs[finalArgIndex] = providedArg;
							} else if (providedArg == null) {
								if (parameter2.getDefaultValue() != null) {
									finalArgs[finalArgIndex] = parameter2.getDefaultValue();
								} else {
									foundBreak = true;
									break;
								}
							} else {
								foundBreak = true;
								break;
							}
						} else {
							zoneWasProvides = true;
							finalArgs[finalArgIndex] = "NATIVE";
						}
						break;
					case element:
						if (elementWasProvides) {
							if (providedArg instanceof String) {
								finalArgs[finalArgIndex] = providedArg;
							} else if (providedArg == null) {
								if (parameter2.getDefaultValue() != null) {
									finalArgs[finalArgIndex] = parameter2.getDefaultValue();
								} else {
									foundBreak = true;
									break;
								}
							} else {
								foundBreak = true;
								break;
							}
						} else {
							elementWasProvides = true;
							// Adds xpath= unless it is already there, so //a becomes xpath=//a.
							finalArgs[finalArgIndex] = xPath.startsWith("xpath=") ? xPath : "xpath=" + xPath;
						}
						break;
					default:
						if (providedArg instanceof String) {
							finalArgs[finalArgIndex] = providedArg;
						} else if (providedArg == null) {
							if (parameter2.getDefaultValue() != null) {
								finalArgs[finalArgIndex] = parameter2.getDefaultValue();
							} else {
								foundBreak = true;
								break;
							}
						} else {
							foundBreak = true;
							break;
						}
						break;
				}
				if (foundBreak) {
					break;
				}
			}

			//found command methods to call
			if (!foundBreak && finalArgIndex == (finalArgs.length - 1) && (args.length - 1) <=
					finalArgIndex - (zoneWasProvides ? 1 : 0)
							- (elementWasProvides ? 1 : 0)
							- (indexWasProvides ? 1 : 0)) {
				// The candidate is accepted when every parameter bound and the caller passed no
				// more arguments than it consumes; in the example above, 1 - 1 = 0 <= 3 - 3. A
				// command with no parameters matches only an empty args array. methodName now
				// holds the Java method name used in later messages.
				methodName = candidate.getMethod();
				matchedCommand = candidate;
				break;
			} else {
				shouldReturn = false;
			}
		}

		// This is also reported when the name exists but all its commands are below version 2.
		if (noV2Command) {
			return QtpAddinControllerHelper.buildErrorMessageMap("Method with name: "
					+ methodName + " is old, and can no longer be accessed.");
		}

		// Lists each command of version 2 or later with the parameters a caller supplies. The
		// first zone-type parameter, the first element parameter and any index parameter are left
		// out, and parameters with a non-empty default appear in brackets, such as [count].
		if (!shouldReturn) {
			String availableCommands = "";
			for (Command2 command : commands) {
				if (command.getVersion() < 2) {
					continue;
				}
				availableCommands += "\n";
				availableCommands += command.getDisplayName() + "(";
				boolean zoneWasProvides = false;
				boolean elementWasProvides = false;
				for (Parameter2 parameter2 : command.getParameters()) {
					if (ImageLoader.isZoneType(parameter2.getType()) && !zoneWasProvides) {
						zoneWasProvides = true;
						continue;
					}
					if (ElementKind.element.equals(parameter2.getType()) && !elementWasProvides) {
						elementWasProvides = true;
						continue;
					}
					if ("index".equalsIgnoreCase(parameter2.getName())) {
						continue;
					}
					if (parameter2.getDefaultValue() != null && !parameter2.getDefaultValue().isEmpty()) {
						availableCommands += "[" + parameter2.getName() + "], ";
					} else {
						availableCommands += parameter2.getName() + ", ";
					}
				}
				availableCommands = availableCommands + ")\n";
			}
			return QtpAddinControllerHelper.buildErrorMessageMap("Wrong arguments for method: "
					+ methodName + "."
					+ "\nMaybe you meant one of the following:" + availableCommands
			);
		}

		if (shouldReturn && matchedCommand != null && finalArgs.length == matchedCommand.getParameters().size()) {
			return reflectiveCallCommand(controller, matchedCommand, finalArgs);
		}
		return QtpAddinControllerHelper.buildErrorMessageMap("Something went wrong with calling: " + methodName);
	}

	/**
	 * Calls the public method named by the command on the commands object. A returned Map is
	 * changed in place: for non-void commands retKey is set to the command's return key, and a
	 * null key or a missing entry is an error. Any other result goes into a new map under result,
	 * and a null result from a non-void command is an error. A status other than "true" must come
	 * with errorMessage or exception.
	 */
	protected Map<String, Object> reflectiveCallCommand(AgentCommands commands, Command2 command, Object[] argsToPass) {
		Class<?>[] argClasses = new Class[argsToPass.length];
		for (int i = 0; i < argsToPass.length; i++) {
			argClasses[i] = argsToPass[i].getClass();
			// Integer and Boolean map to int and boolean so that getMethod finds methods declared
			// with primitives; every other argument is matched by its exact runtime class.
			if (argClasses[i] == Integer.class) {
				argClasses[i] = int.class;
			} else if (argClasses[i] == Boolean.class) {
				argClasses[i] = boolean.class;
			}
		}
		try {
			Object resultObj = commands.getClass().getMethod(command.getMethod(), argClasses).invoke(commands, argsToPass);

			Map<String, Object> method = null;
			if (resultObj instanceof Map) {
				method = (Map<String, Object>) resultObj;
				if (!command.getReturnType().equals(ReturnType.VOID)) {
					method.put("retKey", command.getReturnKey());

					if (!method.containsKey(method.get("retKey")) || method.get("retKey") == null) {
						return QtpAddinControllerHelper.buildErrorMessageMap("Return key: " + method.get("retKey") + " has no value, or it's null.");
					}
				}
			} else {
				method = new HashMap<>();
				method.put("status", "true");
				if (!command.getReturnType().equals(ReturnType.VOID)) {
					method.put("retKey", "result");
					method.put("result", resultObj);

					if (resultObj == null) {
						return QtpAddinControllerHelper.buildErrorMessageMap("Method result cannot be null.");
					}
				}
			}

			if (!method.containsKey("status")) {
				return QtpAddinControllerHelper.buildErrorMessageMap("No status specified in return map.");
			}
			// A Boolean status is turned into the text true or false before the check below.
			if (method.get("status") instanceof Boolean) {
				method.put("status", Boolean.toString((Boolean) method.get("status")));
			}
			if (!"true".equals(method.get("status"))
					&& !method.containsKey("errorMessage")
					&& !method.containsKey("exception")) {
				return QtpAddinControllerHelper.buildErrorMessageMap("Method returned bad status, no error message specified.");
			}
			return method;
		} catch (Exception e) {
			// Reflection wraps exceptions thrown by the invoked method, so the cause carries the
			// real message; an exception without a cause is reported by its message, or else by
			// its toString.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			return QtpAddinControllerHelper.buildErrorMessageMap(cause.getMessage() != null ? cause.getMessage() : cause.toString());
		}
	}
}
