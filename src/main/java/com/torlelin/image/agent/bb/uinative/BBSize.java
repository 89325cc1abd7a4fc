/*
 * Unscaled width and height of a field as read from JSON.
 */
package com.torlelin.image.agent.bb.uinative;

public class BBSize {
	public int width;
	public int height;
}
