package com.torlelin.logging;

/**
 * The plain logging calls every backend of {@link LambdaLogger} provides.
 */
public interface LambdaLoggerApi {
	/**
	 * Only trace, debug and info have an enabled check here, so callers can skip building those
	 * messages.
	 */
	boolean isTraceEnabled();

	void trace(Object message);

	boolean isDebugEnabled();

	void debug(Object message);

	void debug(Object message, Throwable t);

	boolean isInfoEnabled();

	void info(Object message);

	void info(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void fatal(Object message);

	void fatal(Object message, Throwable t);
}
