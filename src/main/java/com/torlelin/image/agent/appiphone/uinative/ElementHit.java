package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

/**
 * Holder whose rec starts null and depth at -1 until set.
 */
public class ElementHit {
	public Rectangle rec = null;
	public int depth = -1;
	public boolean dirty;
}
