package com.torlelin.logging.level;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets a logger to a level when applied.
 */
public class LevelSetter {
	private final Logger logger;
	private final Level level;

	/**
	 * A null level makes the logger inherit its parent's level once applied.
	 */
	public LevelSetter(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	public void apply() {
		logger.setLevel(level);
	}
}
