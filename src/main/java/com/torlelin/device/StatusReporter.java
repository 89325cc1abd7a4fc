package com.torlelin.device;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Reports how a device's background work fares (screen stream, bandwidth...): each report goes to
 * the log, failures as warnings.
 */
public class StatusReporter {
	private static final Logger log = Logger.getLogger(StatusReporter.class);

	public static void report(Device device, String item, String status, Object... details) {
		// Example: "dev1: stream - Failure [x, 3]". The name prefix is left out when there is no
		// device.
		String msg = (device == null ? "" : device.getDeviceInfo().getName() + ": ") + item + " - " + status
				+ (details.length == 0 ? "" : " " + Arrays.toString(details));
		// The status is matched case-insensitively, and every other status is logged at debug
		// level.
		if ("Failure".equalsIgnoreCase(status))
			log.warn(msg);
		else
			log.debug(msg);
	}
}
