package com.torlelin.image.scanners;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Default template scanner: colour pixels within a small tolerance.
 */
public class DefaultScanner extends BaseMatcher {
	private static final DefaultScanner instance = new DefaultScanner();

	private DefaultScanner() {
		// 24 is the small colour tolerance that SecondaryScanner doubles.
		super("Default", Mode.COLOR, 24);
	}

	public static DefaultScanner getInstance() {
		return instance;
	}
}
