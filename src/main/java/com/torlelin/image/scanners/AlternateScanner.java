package com.torlelin.image.scanners;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Scanner comparing brightness, for templates whose colours shift.
 */
public class AlternateScanner extends BaseMatcher {
	private static final AlternateScanner instance = new AlternateScanner();

	private AlternateScanner() {
		// Singleton: the private constructor leaves getInstance as the only way in.
		super("Alternate", Mode.GRAY, 32);
	}

	public static AlternateScanner getInstance() {
		return instance;
	}
}
