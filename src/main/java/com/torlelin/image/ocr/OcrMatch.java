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
		ImageRegion match = ImageRegion.newBuilder()
				.setFrame(f)
				.setTopLeft(new Point(offsetX + rec.x + 1, offsetY + rec.y + 1))
				.setCenter(new Point(offsetX + rec.x + rec.width / 2, offsetY + rec.y + rec.height / 2))
				.getScreen()
				.setHeight(rec.height)
				.setTemplate(rec.width)
				.setColor(color)
				.setBgColor(bgColor)
				.setColorName(colorName)
				.setBgColorName(bgColorName)
				.setLanguage(language)
				.setFontSize(fontSize)
				.getTemplate();
		return match;
	}
}
