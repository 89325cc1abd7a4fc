package com.torlelin.utils;

import com.torlelin.logging.LambdaLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Small static helpers for strings, defaults and parsing used all over the program.
 */
public final class StringHelper {

	private StringHelper() {
	}

	public static boolean areEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static <T> T getOrDefault(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	public static <T> T valueOrDefault(T value, T defaultValue) {
		return getOrDefault(value, defaultValue);
	}

	public static <T> T defaultIfNull(T value, Supplier<? extends T> supplier) {
		return value != null ? value : supplier.get();
	}

	public static <T> T orElseGet(T value, Supplier<? extends T> supplier) {
		return defaultIfNull(value, supplier);
	}

	/** The first node when there is one, else the second. */
	public static <T> T resolveNode(T context, T node) {
		return context != null ? context : node;
	}

	public static <K, V> V getOrCreate(Map<K, V> map, K key, Supplier<? extends V> creator) {
		// A key mapped to null counts as absent: the creator runs and its value replaces the null.
		V value = map.get(key);
		if (value == null) {
			value = creator.get();
			map.put(key, value);
		}
		return value;
	}

	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... options) {
		// Compares with equals, so a null value matches a null option.
		return Arrays.asList(options).contains(value);
	}

	/** Case-insensitive comparison of the value with each candidate. */
	public static boolean matchesAny(String value, String[] candidates) {
		return matchesOneOf(value, false, candidates);
	}

	/** Strict compares exactly; otherwise case and surrounding blanks are ignored. */
	public static boolean matchesOneOf(String value, boolean strict, String[] candidates) {
		if (value == null || candidates == null)
			return false;
		for (String c : candidates) {
			if (c == null)
				continue;
			// Non-strict trims both sides and ignores case, so " Abc " matches "abc".
			if (strict ? value.equals(c) : value.trim().equalsIgnoreCase(c.trim()))
				return true;
		}
		return false;
	}

	public static boolean startsWithAny(String value, String[] prefixes) {
		if (value == null)
			return false;
		// The prefixes array must not be null; null entries in it are skipped.
		for (String p : prefixes) {
			if (p != null && value.startsWith(p))
				return true;
		}
		return false;
	}

	/** The value, or the default when it is null or blank. */
	public static String normalize(String value, String defaultValue) {
		// The result is trimmed: "  x " gives "x", while "   " gives the default.
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static String join(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		// An empty collection gives "" and null items are written as "null". Items are not
		// escaped, so a comma inside an item reads as a separator.
		for (Object item : items) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item);
		}
		return sb.toString();
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		String v = value.trim();
		// Any other text, such as "yes" or "1", gives the default.
		if (v.equalsIgnoreCase("true"))
			return true;
		if (v.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public static boolean toBoolean(Object value, boolean defaultValue) {
		if (value instanceof Boolean)
			return (Boolean) value;
		return parseBoolean(value == null ? null : value.toString(), defaultValue);
	}

	public static int parseInt(String value, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			// Text is trimmed first, so " 42 " gives 42. Decimals and numbers out of int range
			// give the default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int toInt(Object value, int defaultValue) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		return parseInt(value == null ? null : value.toString(), defaultValue);
	}

	/** The current thread's stack frames from index "from" (inclusive) to "to" (exclusive). */
	public static List<String> stackTrace(int from, int to) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		List<String> result = new ArrayList<>();
		// The bounds are clamped to the stack, so a span past its ends gives fewer frames or none.
		for (int i = Math.max(from, 0); i < Math.min(to, stack.length); i++)
			result.add(stack[i].toString());
		return result;
	}

	/** Closes the resource, logging a failure instead of throwing; always returns null. */
	public static <T extends AutoCloseable> T closeQuietly(T closeable, LambdaLogger log) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				if (log != null)
					log.debugLazy(() -> "Failed to close " + closeable, e);
			}
		}
		// Returning null lets a caller write x = closeQuietly(x, log) to drop its reference in the
		// same step.
		return null;
	}
}
