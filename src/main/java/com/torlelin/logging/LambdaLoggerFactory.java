/*
 * Creates loggers named after a class or by a plain name.
 */
package com.torlelin.logging;

public interface LambdaLoggerFactory {
	public LambdaLogger createLogger(Class<?> clazz);

	public LambdaLogger createLogger(String name);
}
