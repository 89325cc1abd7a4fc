/*
 * Lists the CPU architectures an app binary can target, with lowercase text forms used to parse
 * architecture lists.
 */
package com.torlelin.device;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public enum Architecture {
	X86_64,
	I386,
	ARM64,
	ARMV7,
	ARMV7S,
	UNKNOWN;

	public static final Set SIMULATOR_ARCHITECTURES = EnumSet.of(X86_64, I386);

	/**
	 * Matches case-sensitively against the lowercase constant name, so "arm64" gives ARM64, while
	 * "ARM64", null or unknown text gives UNKNOWN.
	 */
	public static Architecture fromValue(String value) {
		return Arrays.stream(values())
			.filter(architecture -> architecture.getValue().equals(value))
			.findFirst()
			.orElse(UNKNOWN);
	}

	public String getValue() {
		return toString().toLowerCase();
	}
}
