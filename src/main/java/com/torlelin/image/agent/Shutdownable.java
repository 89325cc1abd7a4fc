/*
 * Single-method contract for objects that can be shut down.
 */
package com.torlelin.image.agent;

public interface Shutdownable {
	public void shutdown();
}
