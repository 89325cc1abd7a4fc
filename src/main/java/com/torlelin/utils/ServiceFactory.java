package com.torlelin.utils;

/**
 * The one place a remote service client is handed out from; the client is used as made.
 */
public final class ServiceFactory {
	private ServiceFactory() {
	}

	/**
	 * Returns the argument itself; nothing is wrapped or copied.
	 */
	public static <T> T newInstance(T service) {
		return service;
	}
}
