/*
 * Static helpers shared by the CLI: log4j setup from a properties object, console prompts,
 * argument checks, string encryption wrappers, column padding and parsing of a device list file.
 * initLogger is called at startup with verbose false, and again by commands that enable -v. Each
 * call configures a console appender and a size-rolling file appender that write to the same log
 * path.
 */
package com.torlelin.device.ios.profile.devportal.cli.config;

import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceEntry;
import com.torlelin.utils.EncryptUtils;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class CliUtils {

	private static Logger _log = Logger.getLogger(CliUtils.class);

	/**
	 * Initializes java log4j
	 *
	 * @param logPath - full path to log file
	 * @param verbose - log debug output to the console as well
	 */
	public static void initLogger(String logPath, boolean verbose) {
		if (logPath == null || logPath.isEmpty())
			throw new RuntimeException("LogPath must not be null or empty");
		Properties props = new Properties();

		// Root level debug lets every message reach the appenders; each appender's Threshold then
		// filters, so the console shows only errors unless verbose is set.
		props.setProperty("log4j.rootLogger", "debug, stdout, R");
		props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");

		if (verbose)
			props.setProperty("log4j.appender.stdout.Threshold", "debug");
		else
			props.setProperty("log4j.appender.stdout.Threshold", "error");
		props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");

		// log to file
		props.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
		props.setProperty("log4j.appender.R.File", logPath);
		// Rolls over at 10MB and keeps 10 backups, so the current file plus backups total about
		// 110MB at most.
		props.setProperty("log4j.appender.R.MaxFileSize", "10MB");
		props.setProperty("log4j.appender.R.MaxBackupIndex", "10");
		props.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.R.layout.ConversionPattern", "%d [%t] (%c{3}) %-5p\t%m%n");
		props.setProperty("log4j.appender.R.Threshold", "debug");

		// Replaces both patterns set above with a precision of ten million characters, capping the
		// length of each logged message.
		int nMaximumMessageChars = 10000000;
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern",
				"%d [%t] (%c{3}) %-5p\t%." + nMaximumMessageChars + "m%n");
		props.setProperty("log4j.appender.R.layout.ConversionPattern",
				"%d [%t] (%c{3}) %-5p\t%." + nMaximumMessageChars + "m%n");

		PropertyConfigurator.configure(props);
	}

	/**
	 * Reads password char[] from console
	 *
	 * @return password char[]
	 */
	public static char[] readPasswordFromConsole() {
		Console cons = System.console();
		// System.console() returns null without an interactive terminal, e.g. when input is
		// redirected, so the prompt fails at once instead of blocking.
		if (cons == null)
			throw new RuntimeException("Failed to read password from console, console is null");
		// Input is not echoed, and the result is a char array rather than a String.
		return cons.readPassword();
	}

	/**
	 * Reads Apple ID from console
	 *
	 * @return Apple ID
	 */
	public static String readAppleIdFromConsole() {
		Console cons = System.console();
		if (cons == null)
			throw new RuntimeException("Failed to read Apple ID from console, console is null");
		return cons.readLine();
	}

	/**
	 * Null always fails; an empty String fails, and a File that doesn't exist on disk fails with "
	 * doesn't exist" appended to the message; any other non-null object passes.
	 */
	public static void checkNotEmpty(Object object, String errMsg) {
		if (object == null)
			throw new RuntimeException(errMsg);
		if (object instanceof String && ((String) object).isEmpty()) {
			throw new RuntimeException(errMsg);
		}
		if (object instanceof File && !((File) object).exists()) {
			throw new RuntimeException(errMsg + " doesn't exist");
		}
	}

	/**
	 * Null or empty input throws before EncryptUtils is reached.
	 */
	public static String encrypt(String password) {
		if (password == null || password.isEmpty()) {
			throw new RuntimeException("Failed to encrypt, null value");
		}
		try {
			return EncryptUtils.encrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
		} catch (Exception e) {
			_log.error("Failed to process value", e);
		}
		return password;
	}

	/**
	 * Null or empty input throws before EncryptUtils is reached.
	 */
	public static String decrypt(String password) {
		if (password == null || password.isEmpty()) {
			throw new RuntimeException("Failed to decrypt, null value");
		}
		try {
			return EncryptUtils.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
		} catch (Exception e) {
			_log.error("Failed to process value", e);
		}
		return password;
	}

	public static String padRight(String origin, int size) {
		// Left-justifies to the given width, e.g. padRight("ab", 5) gives "ab   "; longer strings
		// are not truncated, and a size below 1 makes an illegal format string, so String.format
		// throws.
		String formatter = "%1$-" + size + "s";
		return String.format(formatter, origin);
	}

	/**
	 * Returns null, not an empty list, for an empty file; a read failure is logged and rethrown as
	 * RuntimeException.
	 */
	public static List<DeviceEntry> readDeviceFile(File deviceFile) {
		String udidFile;
		try {
			udidFile = IOUtils.toString(new FileInputStream(deviceFile));
		} catch (IOException e) {
			_log.error("Failed to process device file: " + deviceFile, e);
			throw new RuntimeException("Failed to process device file: " + deviceFile);
		}
		if (udidFile == null || udidFile.isEmpty()) {
			_log.error("Device file: " + deviceFile + " is empty");
			return null;
		}

		final List<DeviceEntry> devices = new ArrayList<DeviceEntry>();
		// Splits on \n only; a trailing \r from CRLF files stays on the device name until trim
		// removes it.
		final String[] lines = udidFile.split("\n");
		for (final String ln : lines) {
			if (ln != null) {
				final String entry[] = ln.split(",");
				// Each line needs exactly two comma-separated fields, e.g. "00008020A, Lab phone"
				// gives udid "00008020A" and name "Lab phone"; blank lines and lines with one or
				// three fields are logged and skipped.
				if (entry != null && entry.length == 2) {
					devices.add(new DeviceEntry(entry[0].trim(), entry[1].trim()));
				} else {
					_log.error(
							"Failed to process the line: " + ln + " the format is udid'\\t'deviceName, continuing to next line");
				}
			}
		}

		return devices;
	}
}
