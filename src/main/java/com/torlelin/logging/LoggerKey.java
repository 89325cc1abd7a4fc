package com.torlelin.logging;

/**
 * A logger name used as a key.
 */
final class LoggerKey {
	private final String name;

	LoggerKey(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// Equal by name alone; the name must not be null, or equals and hashCode throw.
		return o instanceof LoggerKey && name.equals(((LoggerKey) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
