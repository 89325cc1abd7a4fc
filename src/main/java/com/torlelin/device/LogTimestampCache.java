/*
 * Keeps a static map from device ID to a log timestamp string and uses it to locate and cut log
 * text. findLastLogDate scans lines backwards for one that begins with an MMM dd HH:mm:ss stamp
 * and returns those 15 characters. trimLogFromKey returns the log from the last occurrence of the
 * stamp stored for a device.
 */
package com.torlelin.device;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Cache of log times.
 */
public class LogTimestampCache {
	private static LogTimestampCache instance;
	private static HashMap<String, String> cache;
	
	private LogTimestampCache() {
		cache = new HashMap<>();
	}
	
	public static LogTimestampCache getInstance() {
		if (instance == null) {
			instance = new LogTimestampCache();
		}
		
		return instance;
	}
	
	public String get(String key) {
		return cache.get(key);
	}
	
	public void put(String key, String val) {
		cache.put(key, val);
	}
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);
	
	public String findLastLogDate(String log) throws Exception {
		String tempDate = null;
		// Moves to the newline before the final one, so the text after the last newline is not
		// tried. For x\nJan 01 10:00:00 y\n, pos goes from 19 to 1 and parsing starts at 2.
		int pos = log.lastIndexOf('\n');
		if (pos != -1) {
			pos = log.lastIndexOf('\n', pos - 1);
		}
		while (pos != -1) {
			try {
				ParsePosition ppos = new ParsePosition(pos + 1);
				tempDate = null;
				Date parsedDate = dateFormat.parse(log, ppos);
				if (parsedDate != null) {
					// The stamp is taken as the 15 characters after the newline, the length of Jan
					// 01 10:00:00.
					tempDate = log.substring(pos + 1, pos + 16);
					break;
				}
				pos = log.lastIndexOf('\n', pos - 1);
			} catch (Exception e) {
				throw new Exception("Bad index led to a NullPointerException while searching the log for a date string");
			}
		}
		// Reached when no earlier line matched, including text without any newline. The very start
		// of the text is tried, and if it fails, Date not found is thrown.
		if (pos == -1) {
			ParsePosition ppos = new ParsePosition(pos + 1);
			Date parsedDate = dateFormat.parse(log, ppos);
			if (parsedDate != null) {
				tempDate = log.substring(pos + 1, pos + 16);
			}
			else {
				throw new Exception("Date not found");
			}
		}
		return tempDate;
	}
	
	public String trimLogFromKey(String log, String deviceID) {
		String key = get(deviceID);
		int pos = -1;
		if (key == null || key.isEmpty()) {
			return log;
		}
		
		// lastIndexOf keeps the newest match; a missing key or a stamp not in the log returns the
		// log whole.
		pos = log.lastIndexOf(key);
		
		if (pos == -1) {
			return log;
		} else {
			return log.substring(pos);
		}
	}
}
