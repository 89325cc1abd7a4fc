package com.torlelin.utils;

import java.util.function.Supplier;

/**
 * A value made by its supplier on the first {@link #get()}, once, and kept.
 */
public class Lazy<T> implements Supplier<T> {

	private final Supplier<? extends T> supplier;
	/**
	 * Volatile, and written after value, so a thread that sees done as true also sees the value.
	 */
	private volatile boolean done;
	private T value;

	public Lazy(Supplier<? extends T> supplier) {
		this.supplier = supplier;
	}

	public static <T> Lazy<T> of(Supplier<? extends T> supplier) {
		return new Lazy<>(supplier);
	}

	@Override
	public T get() {
		if (!done) {
			synchronized (this) {
				// Checked again under the lock, so only one thread ever calls the supplier. A null
				// result is kept as well and not made again.
				if (!done) {
					value = supplier.get();
					done = true;
				}
			}
		}
		return value;
	}

	/** The value if it was made already, else null; never makes it. */
	public T getIfPresent() {
		return done ? value : null;
	}
}
