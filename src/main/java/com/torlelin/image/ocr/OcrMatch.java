/*
 * A located text area with style details copied from the first matched character; buildMatch
 * shifts its rectangle by the frame offsets and passes the fields to an ImageRegion builder.
 */
package com.torlelin.image.ocr;

import com.torlelin.device.screen.Frame2;
import com.torlelin.image.ImageRegion;

import java.awt.Point;
import java.awt.Rectangle;

public class OcrMatch {
	public Rectangle rec = null;
	public String text = null;
	public int color;
	public int bgColor;
	public String colorName;
	public String bgColorName;
	public String language;
	public int fontSize;

	public ImageRegion buildMatch(Frame2 f, int offsetX, int offsetY) {
		// Example: rec (10, 20, 8, 4) with offsets (100, 0) gives position (111, 21) and center
		// (114, 22).
		ImageRegion match = ImageRegion.newBuilder()
				.withScreen(f)
				.withPosition(new Point(offsetX + rec.x + 1, offsetY + rec.y + 1))
				.withCenter(new Point(offsetX + rec.x + rec.width / 2, offsetY + rec.y + rec.height / 2))
				.withWidth(rec.width)
				.withHeight(rec.height)
				.withColor(color)
				.withThreshold(bgColor)
				.withTextMode(colorName)
				.withTextStyle(bgColorName)
				.withFont(language)
				.withFontSize(fontSize)
				.build();
		return match;
	}
}
