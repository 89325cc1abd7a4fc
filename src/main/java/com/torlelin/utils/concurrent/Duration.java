package com.torlelin.utils.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * A span of milliseconds. {@link #now()} gives the current time as a span since the epoch, so
 * "has this timeout elapsed since then" reads {@code timeout.hasElapsedSince(start)}.
 */
public final class Duration {

	public static final Duration ZERO = new Duration(0);
	/**
	 * DEFAULT is the same object as ZERO.
	 */
	public static final Duration DEFAULT = ZERO;
	/**
	 * Recognized by identity in hasElapsedSince and isBefore; of(Long.MAX_VALUE) gives an equal
	 * object that is not treated as infinite.
	 */
	public static final Duration INFINITE = new Duration(Long.MAX_VALUE);

	private final long millis;

	private Duration(long millis) {
		this.millis = millis;
	}

	public static Duration of(long millis) {
		return new Duration(millis);
	}

	public static Duration ofMillis(long millis) {
		return of(millis);
	}

	public static Duration millis(long millis) {
		return of(millis);
	}

	public static Duration fromMillis(long millis) {
		return of(millis);
	}

	public static Duration valueOf(long millis) {
		return of(millis);
	}

	public static Duration ofSeconds(long seconds) {
		// TimeUnit conversion saturates at Long.MAX_VALUE instead of overflowing.
		return of(TimeUnit.SECONDS.toMillis(seconds));
	}

	public static Duration ofDays(long days) {
		return of(TimeUnit.DAYS.toMillis(days));
	}

	public static Duration now() {
		return of(System.currentTimeMillis());
	}

	public long toMillis() {
		return millis;
	}

	public long getTimeout() {
		return millis;
	}

	public long toNanos() {
		// Caps at Long.MAX_VALUE, because from about 9.2e12 ms on, multiplying by a million
		// overflows a long.
		return millis >= Long.MAX_VALUE / 1_000_000L ? Long.MAX_VALUE : TimeUnit.MILLISECONDS.toNanos(millis);
	}

	public Duration extendedBy(long extraMillis) {
		long sum = millis + extraMillis;
		// A sum smaller than the start counts as overflow and is clamped to Long.MAX_VALUE.
		return of(sum < millis ? Long.MAX_VALUE : sum);
	}

	public Duration multipliedBy(long factor) {
		return of(millis * factor);
	}

	/** True when this span has passed since the given point in time (see {@link #now()}). */
	public boolean hasElapsedSince(Duration start) {
		// Example: start 1000 and span 500 give true from time 1500 on.
		return this != INFINITE && System.currentTimeMillis() - start.millis >= millis;
	}

	/** True when the deadline this span sets from the given start lies in the past. */
	public boolean isBefore(Duration start) {
		// Strictly later than the deadline: with start 1000 and span 500, time 1500 gives false
		// and 1501 gives true.
		return this != INFINITE && System.currentTimeMillis() - start.millis > millis;
	}

	@Override
	public boolean equals(Object o) {
		// Equal by millisecond count alone.
		return o instanceof Duration && ((Duration) o).millis == millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}

	@Override
	public String toString() {
		return millis + "ms";
	}
}
