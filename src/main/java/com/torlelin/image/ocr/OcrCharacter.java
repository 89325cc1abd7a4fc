/*
 * One recognized character with its box and confidence; -1, Integer.MIN_VALUE and null mark unset
 * fields, and toString needs a non-null ch.
 */
package com.torlelin.image.ocr;

import java.awt.Rectangle;

public class OcrCharacter {
	public Rectangle rec;
	public Character ch;
	public int confidence = -1;
	public int color = Integer.MIN_VALUE;
	public int bgColor = Integer.MIN_VALUE;
	public String language = null;
	public int fontSize = -1;

	@Override
	public String toString() {
		return new String(new char[] { ch });
	}
}
