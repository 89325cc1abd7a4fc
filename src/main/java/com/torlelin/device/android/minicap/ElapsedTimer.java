/*
 * Records a last-update instant on the monotonic nanosecond clock and reports whether a given
 * duration has passed since it.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.concurrent.Duration;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class ElapsedTimer {

	private static final Lock LOCK = new ReentrantLock();
	private final long startNanos = now();
	private final AtomicLong lastUpdateNanos = new AtomicLong(startNanos);

	public void updateTime() {
		lastUpdateNanos.set(now());
	}

	/**
	 * Counts from construction until updateTime is first called; last update at 100 ns with a 50
	 * ns duration turns true at 150 ns.
	 */
	public boolean hasElapsed(Duration duration) {
		long curNanos = now();
		return curNanos >= lastUpdateNanos.get() + duration.toNanos();
	}

	private static long now() {
		return System.nanoTime();
	}
}
