package com.torlelin.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TouchUtilsTest {

	@Test
	void recordedEventsBecomeSendeventCommands() {
		// Hex fields become decimal: 0003 gives 3, 0035 gives 53, 000001a4 gives 420. Lines that
		// do not match pass through unchanged, \r\n counts as a line end, and every output line
		// ends in \n.
		String recorded = "/dev/input/event1: 0003 0035 000001a4\r\nsleep 100\n/dev/input/event1: 0000 0000 00000000\nnoise line";

		assertEquals("sendevent /dev/input/event1 3 53 420\nsleep 100\nsendevent /dev/input/event1 0 0 0\nnoise line\n",
				TouchUtils.convert(recorded));
	}

	@Test
	void fieldsThatAreNotHexFail() {
		// A field that is not hex throws rather than being skipped.
		assertThrows(NumberFormatException.class, () -> TouchUtils.convert("/dev/input/event1: 00zz 0035 01"));
	}
}
