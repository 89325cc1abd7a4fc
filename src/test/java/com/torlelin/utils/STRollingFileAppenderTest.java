package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class STRollingFileAppenderTest {
	@TempDir
	Path dir;

	@Test
	void appendsToNewestLogAndRollsOverDroppingOldest() throws Exception {
		// The later timestamp marks the newest log, which is the one appended to.
		File oldest = dir.resolve("app-2020-01-01-00-00-00.log").toFile();
		File newest = dir.resolve("app-2020-01-02-00-00-00.log").toFile();
		Files.writeString(oldest.toPath(), "a\n");
		Files.writeString(newest.toPath(), "b\n");
		// A different prefix: rotation must leave this file alone.
		dir.resolve("other-2020-01-01-00-00-00.log").toFile().createNewFile();

		STRollingFileAppender appender = new STRollingFileAppender();
		appender.setLayout(new PatternLayout("%m%n"));
		appender.setMaxBackupIndex(2);
		// A 10-byte limit: the message pushes the newest log past it and forces a rollover.
		appender.setMaxFileSize("10");
		appender.setFile(new File(dir.toFile(), "app.log").getAbsolutePath());
		appender.activateOptions();
		appender.append(new LoggingEvent("t", Logger.getLogger("t"), Level.INFO, "a message past the limit", null));
		appender.close();

		// The message still goes into the newest log before the roll.
		assertEquals("b\na message past the limit\n", Files.readString(newest.toPath()));
		// With a backup limit of 2, the oldest log is deleted.
		assertFalse(oldest.exists());
		String[] logs = dir.toFile().list((d, n) -> n.startsWith("app-") && !n.equals(newest.getName()));
		assertEquals(1, logs.length, Arrays.toString(logs));
		// The new log is named app- followed by six timestamp numbers.
		assertTrue(logs[0].matches("app-\\d{4}(-\\d\\d){5}\\.log"));
		assertTrue(new File(dir.toFile(), "other-2020-01-01-00-00-00.log").exists());
	}
}
