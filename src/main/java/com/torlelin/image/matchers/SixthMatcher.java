package com.torlelin.image.matchers;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Project matcher: foreground pixels only.
 */
public class SixthMatcher extends BaseMatcher {
	private static final SixthMatcher instance = new SixthMatcher();

	private SixthMatcher() {
		// Channels may differ by up to 32; background-coloured template pixels are skipped.
		super("Sixth", Mode.FOREGROUND, 32);
	}

	public static SixthMatcher getInstance() {
		return instance;
	}
}
