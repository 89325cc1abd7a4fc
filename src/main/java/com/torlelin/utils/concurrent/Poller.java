package com.torlelin.utils.concurrent;

/**
 * Something that polls in the background until told to stop. Implementations answer under one
 * of the names; each passes on to the next.
 */
public interface Poller {

	/**
	 * The chain ends in disconnect, which does nothing unless overridden.
	 */
	default void stop() {
		stopPolling();
	}

	default void stopPolling() {
		disconnect();
	}

	default void disconnect() {
	}
}
