package com.torlelin.image.matchers;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Project matcher: colour within a wide tolerance.
 */
public class ThirdMatcher extends BaseMatcher {
	private static final ThirdMatcher instance = new ThirdMatcher();

	private ThirdMatcher() {
		// Each RGB channel may differ by up to 48 of 255.
		super("Third", Mode.COLOR, 48);
	}

	public static ThirdMatcher getInstance() {
		return instance;
	}
}
