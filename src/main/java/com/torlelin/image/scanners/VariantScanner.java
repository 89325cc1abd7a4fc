package com.torlelin.image.scanners;

import com.torlelin.image.matching.BaseMatcher;

/**
 * Scanner that compares only the template's foreground (pixels off its main colour).
 */
public class VariantScanner extends BaseMatcher {
	private static final VariantScanner instance = new VariantScanner();

	private VariantScanner() {
		// The same 32 as AlternateScanner, applied only to foreground pixels.
		super("Variant", Mode.FOREGROUND, 32);
	}

	public static VariantScanner getInstance() {
		return instance;
	}
}
