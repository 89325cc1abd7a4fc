package com.torlelin.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after a prefix and a running number.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger counter = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// Numbering starts at 1, so prefix "worker-" gives "worker-1", "worker-2" and so on.
		Thread t = new Thread(r, prefix + counter.incrementAndGet());
		// Daemon threads do not keep the JVM running.
		t.setDaemon(true);
		return t;
	}
}
