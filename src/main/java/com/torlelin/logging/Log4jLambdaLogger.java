package com.torlelin.logging;

import org.apache.log4j.Logger;

/**
 * {@link LambdaLogger} over a log4j logger.
 */
class Log4jLambdaLogger extends LambdaLogger {
	/**
	 * Calls go straight to this logger, so only its log4j level filters them.
	 */
	private final Logger logger;

	Log4jLambdaLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean isTraceEnabled() {
		// log4j's own check; no enable/forbid rules apply in this class.
		return logger.isTraceEnabled();
	}

	@Override
	public void trace(Object message) {
		logger.trace(message);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public void fatal(Object message) {
		logger.fatal(message);
	}

	@Override
	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}
}
