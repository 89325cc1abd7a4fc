package com.torlelin.image.matchers;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Project matcher: exact colour.
 */
public class FirstMatcher extends BaseMatcher {
	private static final FirstMatcher instance = new FirstMatcher();

	private FirstMatcher() {
		// Tolerance 0: every RGB channel must be equal.
		super("First", Mode.COLOR, 0);
	}

	public static FirstMatcher getInstance() {
		return instance;
	}
}
