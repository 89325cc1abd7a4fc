package com.torlelin.logging;

/**
 * What the enable/forbid rules say about one logger.
 */
enum LoggingDecision {
	/**
	 * DONT_KNOW hands the question to the next set of rules.
	 */
	LOGGING_ENABLED, LOGGING_FORBIDDEN, LOGGING_DONT_KNOW
}
