/*
 * Collects logcat messages carrying a given tag and stamped no earlier than the device clock at
 * creation. The list is kept newest first and read through getMessages.
 */
package com.torlelin.imagestudio.devicelog;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.device.BaseDevice2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

public class LogFilter {
	private Logger _log = Logger.getLogger(LogFilter.class);

	private long startTime = -1;

	private String tagFilter = null;

	SimpleDateFormat dotTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	SimpleDateFormat commaTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss,SSS");

	private List<LogCatMessage> messages = new ArrayList<LogCatMessage>();

	public LogFilter(String tag, BaseDevice2 device) {
		Date start = new Date();
		try {
			// If the device time cannot be parsed, the host's current time becomes the start
			// point.
			start = commaTimeFormat.parse(device.getDeviceTime());
		} catch (ParseException e) {
			_log.warn("Failed to receive device time");
		}
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(start);
		this.startTime = cal.getTimeInMillis();
		this.tagFilter = tag;
	}

	public void accept(LogCatMessage message) {
		if (isTagMismatch(message) || !isWithinStartTime(message)) {
			return;
		}

		// Inserting at index 0 keeps the newest accepted message first.
		messages.add(0,message);
	}

	private boolean isTagMismatch(LogCatMessage message) {

		// A null or empty tag accepts every message; otherwise the tag must match exactly, case
		// included.
		return tagFilter != null && !tagFilter.isEmpty()
				&& !message.getTag().equals(tagFilter);
	}

	public List<LogCatMessage> getMessages() {
		return messages;
	}

	private boolean isWithinStartTime(LogCatMessage message) {
		// Logcat timestamps carry no year, so the host's current year is prefixed before parsing
		// with the dot format. A message that fails to parse is dropped.
		Calendar cal = GregorianCalendar.getInstance();
		Date msgDate;
		try {
			// yyyy-MM-dd HH:mm:ss.SSS
			msgDate = dotTimeFormat.parse(cal.get(Calendar.YEAR) + "-"
					+ message.getTimestamp());
		} catch (ParseException e) {
			_log.warn("ignore logs of unrecognized date.");
			return false;
		}
		cal.setTime(msgDate);
		if (cal.getTimeInMillis() < startTime) {
			// ignore earlier logs
			return false;
		}
		return true;
	}

}
