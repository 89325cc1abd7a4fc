/*
 * Query and selector engine plus an operation, which is created empty with each instance.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class MapCommand {
	public String query;
	public String selector_engine;

	public OperationMap operation = new OperationMap();
}
