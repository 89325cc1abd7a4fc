package com.torlelin.image.scanners;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Scanner for text templates: compares dark and light pixels only.
 */
public class FontScanner extends BaseMatcher {
	private static final FontScanner instance = new FontScanner();

	private FontScanner() {
		// Zero here, as binary mode leaves only dark or light to compare.
		super("Font", Mode.BINARY, 0);
	}

	public static FontScanner getInstance() {
		return instance;
	}
}
