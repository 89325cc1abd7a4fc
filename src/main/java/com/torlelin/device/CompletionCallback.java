package com.torlelin.device;

/**
 * A callback notified when an operation completes.
 */
public interface CompletionCallback {
	/**
	 * Called when the operation is complete.
	 */
	public void complete();

}
