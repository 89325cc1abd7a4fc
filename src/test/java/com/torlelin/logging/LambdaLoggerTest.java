package com.torlelin.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LambdaLoggerTest {
	/**
	 * Records the level and message of each event, so assertions compare plain strings.
	 */
	static class Collect extends AppenderSkeleton {
		final List<String> lines = new ArrayList<>();

		@Override
		protected void append(LoggingEvent e) {
			lines.add(e.getLevel() + " " + e.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	}

	private final Collect collect = new Collect();

	@AfterEach
	void tearDown() {
		Logger.getRootLogger().removeAppender(collect);
		// These sets are static and shared between tests, so they are emptied after each one.
		AbstractLevelLogger.forbiddenClasses.clear();
		AbstractLevelLogger.enabledCategories.clear();
	}

	@Test
	void log4jBackendGetsLazyAndJoinedMessages() {
		// Routes LambdaLogger through log4j, so the collecting appender sees its output.
		LambdaLogger.setDefaultFactory2(Log4jLoggerFactory.class);
		Logger target = Logger.getLogger(LambdaLoggerTest.class);
		// At INFO the debug call is dropped, so its supplier must never run.
		target.setLevel(Level.INFO);
		target.addAppender(collect);
		try {
			LambdaLogger log = LambdaLogger.getLogger(LambdaLoggerTest.class);
			AtomicBoolean built = new AtomicBoolean();
			log.debugLazy(() -> {
				built.set(true);
				return "never";
			});
			log.warnLazy(() -> "lazy " + 1);
			// Arguments are joined with no separator: "a", 2, "b" gives "a2b".
			log.error("a", 2, "b");
			// reportLazy is logged at ERROR.
			log.reportLazy(() -> "reported");
			assertFalse(built.get());
			assertEquals(List.of("WARN lazy 1", "ERROR a2b", "ERROR reported"), collect.lines);
		} finally {
			target.removeAppender(collect);
		}
	}

	@Test
	void levelLoggerFollowsLog4jLevelUntilAClassIsForbidden() {
		Logger.getLogger("valeria").setLevel(Level.INFO);
		Logger.getLogger("valeria").addAppender(collect);
		AbstractLevelLogger log = AbstractLevelLogger.forClass(LambdaLoggerTest.class).withName("valeria");
		// Bumping the version makes the level logger read the log4j levels again.
		AbstractLevelLogger.configVersion.incrementAndGet();
		log.debug("hidden by level");
		// every level is looked at again after a change, not only the first one asked
		log.info("shown");
		AbstractLevelLogger.forbiddenClasses.add(LambdaLoggerTest.class);
		AbstractLevelLogger.enabledCategories.add("valeria");
		// After this bump, the forbidden class silences the logger even though its category is
		// enabled.
		AbstractLevelLogger.configVersion.incrementAndGet();
		log.info("forbidden class wins");
		Logger.getLogger("valeria").removeAppender(collect);
		assertEquals(List.of("INFO shown"), collect.lines);
	}
}
