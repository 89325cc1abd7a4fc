/*
 * Wraps a supplier or a list of parts in objects whose text is built only when toString is called.
 */
package com.torlelin.logging;

import java.util.function.Supplier;

public final class LambdaLogMessages {
	public static Object lazy(Supplier<? extends Object> msgSupp) {
		return new LazyMessage(msgSupp);
	}

	public static Object join(Object... parts) {
		return new JoinedMessage(parts);
	}
}
