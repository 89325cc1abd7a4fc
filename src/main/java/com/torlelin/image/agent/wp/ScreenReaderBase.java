package com.torlelin.image.agent.wp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the screen readers share: the device they read, the stop flag and the last orientation
 * seen in a frame.
 */
public abstract class ScreenReaderBase {
	/**
	 * Static, so shared by every reader; -1 until a frame is seen.
	 */
	static volatile int lastFrameId = -1;

	/**
	 * Atomic so a stop set by another thread is seen by the reading loop.
	 */
	protected final AtomicBoolean stopped = new AtomicBoolean(false);
	protected WPScreenController device;
}
