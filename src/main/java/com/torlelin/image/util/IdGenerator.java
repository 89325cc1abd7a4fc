package com.torlelin.image.util;

import java.util.concurrent.atomic.AtomicLong;

/** Ids of new image items: rising with the time, so unique within a run and across runs. */
public class IdGenerator {
	private static final AtomicLong last = new AtomicLong();

	public static String next() {
		// Never repeats: each id is at least one above the last. For example, 1000 gives "rs" in
		// base 36.
		return Long.toString(last.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis())), 36);
	}
}
