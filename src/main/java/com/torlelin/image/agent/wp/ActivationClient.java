package com.torlelin.image.agent.wp;

/**
 * The screen a device shows now: it turns a frame as read from the device into the frame as shown.
 */
public interface ActivationClient<T> {
	/**
	 * The caller must use the returned frame, which may be a new object.
	 */
	T transform(T frame);
}
