/*
 * Top-left device coordinates of a field as read from JSON.
 */
package com.torlelin.image.agent.bb.uinative;

public class BBOrigin {
	public int x;
	public int y;
}
