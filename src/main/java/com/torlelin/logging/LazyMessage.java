/*
 * Defers a message to toString and calls the supplier each time; a null result prints as "null".
 */
package com.torlelin.logging;

import java.util.function.Supplier;

final class LazyMessage {
	final Supplier supplier;

	LazyMessage(Supplier supplier) {
		this.supplier = supplier;
	}

	@Override
	public String toString() {
		return String.valueOf(supplier.get());
	}
}
