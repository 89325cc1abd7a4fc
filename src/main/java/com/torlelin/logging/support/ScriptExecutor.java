package com.torlelin.logging.support;

import com.torlelin.helpers.common.StringSupplier;

import org.apache.log4j.Logger;

/**
 * Runs a script through its supplier and logs how long it took.
 */
public final class ScriptExecutor {
	private static final Logger log = Logger.getLogger(ScriptExecutor.class);

	private ScriptExecutor() {
	}

	public static String execute(StringSupplier script) {
		// Wall-clock time. If the script throws, the exception passes through and nothing is
		// logged.
		long start = System.currentTimeMillis();
		String result = script.getValue();
		// Skips building the message when debug is off.
		if (log.isDebugEnabled())
			log.debug("Script ran in " + (System.currentTimeMillis() - start) + "ms");
		return result;
	}
}
