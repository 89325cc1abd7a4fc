/*
 * Builds LambdaLogger instances that wrap the log4j Logger for a class or a name.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

public class Log4jLoggerFactory implements LambdaLoggerFactory {
	@Override
	public LambdaLogger createLogger(Class<?> clazz) {
		return new Log4jLambdaLogger(Logger.getLogger(clazz));
	}

	@Override
	public LambdaLogger createLogger(String name) {
		return new Log4jLambdaLogger(Logger.getLogger(name));
	}
}
