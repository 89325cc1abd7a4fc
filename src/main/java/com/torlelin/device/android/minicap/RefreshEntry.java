/*
 * Schedules refreshes for one ScreenDrawListener at a fixed period, with a time budget kept
 * between 0 and maxBudget. isDue brings the deadline forward by the unused budget: with lastTime
 * 0, period 100, maxBudget 30 and budget 10, the entry is due from 80. After a send, update adds
 * how early it was, or subtracts how late, clamped to that range.
 */
package com.torlelin.device.android.minicap;

class RefreshEntry {
	private final ScreenDrawListener key;
	private final long refreshPeriod;
	private final long maxBudget;
	private long lastTime;
	private long budget;
	final MinicapClient context;

	RefreshEntry(MinicapClient minicapClient, ScreenDrawListener refresher, long period) {
		context = minicapClient;
		lastTime = budget = 0L;
		key = refresher;
		refreshPeriod = period;
		maxBudget = minicapClient.timing.getTimeoutNanos(period);
		lastTime = 0L;
		budget = 0L;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Entries are equal only when they wrap the very same listener object.
		return obj == null || !(obj instanceof RefreshEntry) ? false
			: key == ((RefreshEntry) obj).key;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(key.toString());
		// For example, "Foo(a=1)" becomes "Foo(a=1 refreshPeriod=100)".
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ')')
			sb.insert(sb.length() - 1,
				" refreshPeriod=" + refreshPeriod);
		else sb.append(" refreshPeriod=").append(refreshPeriod);
		return sb.toString();
	}

	ScreenDrawListener getKey() {
		return key;
	}

	boolean isDue(long now) {
		return now >= lastTime + refreshPeriod - (maxBudget - budget);
	}

	void update(long now, boolean sent) {
		if (sent) { // we add green or red budget based on how close or distant we are from the deadline
			// For example, lastTime 0, period 100 and now 80 give delta 20, so a budget of 10
			// becomes 30.
			final long delta = lastTime + refreshPeriod - now; // zero means we hit the deadline, positive means we are green
			budget = Math.min(Math.max(0L, budget + delta), maxBudget);
		}
		lastTime = now;
	}
}
