package com.torlelin.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OrientationTest {

	@Test
	void matchesThePlainAndTheBracedName() {
		// Matching ignores case and accepts the name with or without braces. null never matches.
		assertTrue(Orientation.LANDSCAPE.matches("Landscape"));
		assertTrue(Orientation.PORTRAIT.matches("{portrait}"));
		assertTrue(Orientation.AUTO_ROTATE.matches("auto_rotate"));
		assertFalse(Orientation.PORTRAIT.matches("landscape"));
		assertFalse(Orientation.PORTRAIT.matches(null));
	}

	@Test
	void unknownNamesFallBackToAutoRotate() {
		assertEquals(Orientation.LANDSCAPE, Orientation.fromString("LANDSCAPE"));
		// Unknown names and null both give AUTO_ROTATE, never an exception.
		assertEquals(Orientation.AUTO_ROTATE, Orientation.fromString("sideways"));
		assertEquals(Orientation.AUTO_ROTATE, Orientation.fromString(null));
	}
}
