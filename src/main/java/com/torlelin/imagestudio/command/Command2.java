package com.torlelin.imagestudio.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A command of a test script, as handed to the agent before it runs.
 */
public class Command2 {

	private String name;
	private String displayName;
	private String method;
	private List<Parameter2> parameters = new ArrayList<>();
	private boolean hasParameters;
	private String alternateMethod;
	private String commandType;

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

	public List<Parameter2> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter2> parameters, boolean hasParameters) {
		this.parameters = parameters;
		this.hasParameters = hasParameters;
	}

	/**
	 * The SetDevice step that picks the device the following steps run on.
	 */
	public boolean isFilterCommand() {
		return "setDevice".equals(method);
	}

	@Override
	public String toString() {
		return displayName;
	}
}
