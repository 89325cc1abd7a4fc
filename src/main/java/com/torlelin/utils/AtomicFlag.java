package com.torlelin.utils;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A value that is either set or not; reads and writes are atomic.
 */
public class AtomicFlag<T> extends AtomicReference<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Set means non-null. Storing null clears the flag.
	 */
	public boolean isPresent() {
		return get() != null;
	}

	public boolean isEmpty() {
		return get() == null;
	}

	public Optional<T> toOptional() {
		return Optional.ofNullable(get());
	}
}
