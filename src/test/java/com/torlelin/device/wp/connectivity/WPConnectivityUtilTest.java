package com.torlelin.device.wp.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class WPConnectivityUtilTest {
	/**
	 * The tool output is split on the platform's line separator, so the samples are built with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Test
	void mainReportsNoPhoneWhereThePhoneToolsAreMissing() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Without the phone tools, main still returns and prints false and a null serial.
			WPConnectivityUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Are ports found: false"), printed.toString());
		assertTrue(printed.toString().contains("Serial Number: null"), printed.toString());
	}

	@Test
	void theSerialIsTheOneGuidOfTheToolOutput() {
		WPConnectivityUtil util = WPConnectivityUtil.getInstance();
		// Exactly one Guid line yields its value as the serial. Two Guid lines or none yield null.
		assertEquals("3f2a-11", util.getDeviceSerialNumber("Device: phone" + NL + "Guid: 3f2a-11" + NL + "eriCommands" + NL));
		assertNull(util.getDeviceSerialNumber("Guid: a" + NL + "Guid: b" + NL));
		assertNull(util.getDeviceSerialNumber("no devices" + NL));
	}
}
