package com.torlelin.image.matchers;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Project matcher: brightness.
 */
public class FourthMatcher extends BaseMatcher {
	private static final FourthMatcher instance = new FourthMatcher();

	private FourthMatcher() {
		// Brightness may differ by up to 32 of 255.
		super("Fourth", Mode.GRAY, 32);
	}

	public static FourthMatcher getInstance() {
		return instance;
	}
}
