/*
 * Holds a text string together with its java.awt rectangle bounds.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

class ElementData {
	public String text;
	public Rectangle rec;
}
