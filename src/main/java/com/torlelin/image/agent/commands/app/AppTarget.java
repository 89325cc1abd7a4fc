/*
 * Pairs an app identifier with a repository id; the one-argument constructor uses -1 when there is
 * no id.
 */
package com.torlelin.image.agent.commands.app;

class AppTarget {
	private final long id;
	private String identifier;

	public AppTarget(String identifier, long id) {
		this.identifier = identifier;
		this.id = id;
	}

	public AppTarget(String identifier) {
		this(identifier, -1l);
	}

	public long getId() {
		return id;
	}

	public String getIdentifier() {
		return identifier;
	}
}
