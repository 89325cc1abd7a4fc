/*
 * Mutable state shared by a builder and the regions it builds, with defaults that mark values not
 * yet set.
 */
package com.torlelin.image;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;

import java.awt.Point;

import org.openqa.selenium.WebElement;

class ImageRegionFields {
	Point position;
	Point center;
	Point corner;
	int width;
	int height;
	ImageItem template;
	Frame2 screen;
	int color;
	int threshold;
	String textMode;
	String textStyle;
	String font;
	int fontSize;
	WebElement element;
	DumpNode searchElement;
	DumpNode fallbackElement;
	final ImageRegionBuilder owner;
	
	ImageRegionFields(ImageRegionBuilder owner) {
		this.owner = owner;
		// A size of -1 and a color or threshold of Integer.MIN_VALUE mean unset. Text mode and
		// style start as ColorName.UNKNOWN's name, not null.
		width = -1;
		height = -1;
		color = Integer.MIN_VALUE;
		threshold = Integer.MIN_VALUE;
		textMode = ColorName.UNKNOWN.name();
		textStyle = ColorName.UNKNOWN.name();
		font = null;
		fontSize = -1;
		searchElement = null;
		fallbackElement = null;
	}
}
