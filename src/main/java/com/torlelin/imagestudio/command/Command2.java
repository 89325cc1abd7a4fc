package com.torlelin.imagestudio.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A command of a test script, as handed to the agent before it runs.
 */
public class Command2 implements Cloneable {

	private String name;
	private String displayName;
	private String method;
	private List<Parameter2> parameters = new ArrayList<>();
	private boolean hasParameters;
	private String alternateMethod;
	private String commandType;
	private CommandType type = CommandType.device;
	private int version = 1;
	private ReturnType returnType = ReturnType.VOID;
	private String returnKey;
	private boolean webEnabled = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setAlternateMethod(String alternateMethod) {
		this.alternateMethod = alternateMethod;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public CommandType getType() {
		return type;
	}

	public void setType(CommandType type) {
		this.type = type;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ReturnType getReturnType() {
		return returnType;
	}

	public void setReturnType(ReturnType returnType) {
		this.returnType = returnType;
	}

	public String getReturnKey() {
		return returnKey;
	}

	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * Whether the command's zone may be the web zone.
	 */
	public boolean isWebEnabled() {
		return webEnabled;
	}

	public void setWebEnabled(boolean webEnabled) {
		this.webEnabled = webEnabled;
	}

	public List<Parameter2> getParameters() {
		return parameters;
	}

	/**
	 * The list is kept as given, not copied, and hasParameters is stored as passed rather than
	 * worked out from the list.
	 */
	public void setParameters(List<Parameter2> parameters, boolean hasParameters) {
		this.parameters = parameters;
		this.hasParameters = hasParameters;
	}

	/** The parameter of that name, or null. */
	public Parameter2 getParameter(String name) {
		// The first parameter with that name wins, and the match is case-sensitive.
		for (Parameter2 parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}

	/** A copy with copies of the parameters, so filling it leaves this command unchanged. */
	public Command2 createCopy() {
		try {
			// The shallow clone shares the parameter list. It is replaced with clones of each
			// parameter, so filling the copy never touches this command.
			Command2 copy = (Command2) super.clone();
			copy.parameters = new ArrayList<>();
			for (Parameter2 parameter : parameters) {
				copy.parameters.add((Parameter2) parameter.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while this class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The SetDevice step that picks the device the following steps run on.
	 */
	public boolean isFilterCommand() {
		// Recognised by method name only, so renaming the display name does not change this.
		return "setDevice".equals(method);
	}

	@Override
	public String toString() {
		return displayName;
	}
}
