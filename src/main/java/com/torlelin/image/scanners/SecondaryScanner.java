package com.torlelin.image.scanners;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Colour scanner with a wide tolerance.
 */
public class SecondaryScanner extends BaseMatcher {
	private static final SecondaryScanner instance = new SecondaryScanner();

	private SecondaryScanner() {
		// 48 is twice the default scanner's 24, giving the wide tolerance.
		super("Secondary", Mode.COLOR, 48);
	}

	public static SecondaryScanner getInstance() {
		return instance;
	}
}
