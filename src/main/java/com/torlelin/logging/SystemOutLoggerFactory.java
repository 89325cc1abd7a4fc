/*
 * Creates standard-output loggers named by a class's fully qualified name or by a given name.
 */
package com.torlelin.logging;

public class SystemOutLoggerFactory implements LambdaLoggerFactory {
	@Override
	public LambdaLogger createLogger(Class<?> clazz) {
		return new SystemOutLambdaLogger(clazz.getName());
	}

	@Override
	public LambdaLogger createLogger(String name) {
		return new SystemOutLambdaLogger(name);
	}
}
