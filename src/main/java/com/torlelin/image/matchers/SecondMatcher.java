package com.torlelin.image.matchers;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Project matcher: colour within a small tolerance.
 */
public class SecondMatcher extends BaseMatcher {
	private static final SecondMatcher instance = new SecondMatcher();

	private SecondMatcher() {
		// Each RGB channel may differ by up to 24 of 255.
		super("Second", Mode.COLOR, 24);
	}

	public static SecondMatcher getInstance() {
		return instance;
	}
}
