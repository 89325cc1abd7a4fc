/*
 * Holds message parts and joins them with no separator only when toString runs: parts "a" and 1
 * give "a1".
 */
package com.torlelin.logging;

import com.google.common.base.Joiner;

final class JoinedMessage {
	final Object[] parts;

	JoinedMessage(Object[] parts) {
		this.parts = parts;
	}

	@Override
	public String toString() {
		return Joiner.on("").join(parts);
	}
}
