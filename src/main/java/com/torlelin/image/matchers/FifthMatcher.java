package com.torlelin.image.matchers;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Project matcher: dark and light pixels.
 */
public class FifthMatcher extends BaseMatcher {
	private static final FifthMatcher instance = new FifthMatcher();

	private FifthMatcher() {
		// BINARY ignores the tolerance; only the side of middle brightness counts.
		super("Fifth", Mode.BINARY, 0);
	}

	public static FifthMatcher getInstance() {
		return instance;
	}
}
