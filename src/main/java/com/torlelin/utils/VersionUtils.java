package com.torlelin.utils;

/**
 * Compares dotted version strings such as "10.3.1" part by part as numbers; missing parts count
 * as 0 and any text after a part's digits is ignored.
 */
public final class VersionUtils {
	private VersionUtils() {
	}

	public static int[] parseVersion(String version) {
		// Null or blank gives no parts, which compares equal to "0".
		if (version == null || version.trim().isEmpty())
			return new int[0];
		String[] parts = version.trim().split("\\.");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Keeps the first run of digits after any leading non-digits: "3b" gives 3, "rc2"
			// gives 2 and "beta" gives 0.
			String digits = parts[i].replaceFirst("^\\D*(\\d*).*$", "$1");
			result[i] = digits.isEmpty() ? 0 : parsePart(digits);
		}
		return result;
	}

	private static int parsePart(String digits) {
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			// A digit run too long for an int counts as the largest part, so it still sorts above
			// smaller numbers.
			return Integer.MAX_VALUE;
		}
	}

	public static int compare(String a, String b) {
		int[] x = parseVersion(a);
		int[] y = parseVersion(b);
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as 0, so "1.2" equals "1.2.0".
			int c = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
			if (c != 0)
				return c;
		}
		return 0;
	}

	public static boolean isAtLeast(String version, String minimum) {
		return compare(version, minimum) >= 0;
	}

	public static boolean isOlderThan(String version, String other) {
		return compare(version, other) < 0;
	}

	public static boolean isSameVersion(String a, String b) {
		// A null on either side is never the same, although compare treats two nulls as equal.
		return a != null && b != null && compare(a, b) == 0;
	}
}
