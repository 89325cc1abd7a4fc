/*
 * Fluent builder for ImageRegion: each with method stores one value in a single ImageRegionFields
 * object and returns the builder, and build() hands that object to the region. The derived setters
 * depend on call order. computeCenter reads position and size, and cornerAtCenter reads the
 * center, so each must follow the values it uses.
 */
package com.torlelin.image;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;

import java.awt.Point;

import org.openqa.selenium.WebElement;

public class ImageRegionBuilder {
	ImageRegionFields fields = new ImageRegionFields(this);
	
	/**
	 * Package-private; callers start from ImageRegion.newBuilder() or fromRectangle.
	 */
	ImageRegionBuilder() { }
	
	public ImageRegion build() {
		return new ImageRegion(fields);
	}
	
	public ImageRegionBuilder withPosition(Point p) {
		fields.position = p;
		return this;
	}
	
	public ImageRegionBuilder withPositionXY(int x, int y) {
		return withPosition(new Point(x, y));
	}

	public ImageRegionBuilder withCenter(Point p) {
		fields.center = p;
		return this;
	}

	/**
	 * Halves are integer-divided, so position (10, 10) with width 5 and height 3 gives (12, 11).
	 * The assert runs only when assertions are enabled. Otherwise an unset width of -1 adds -1/2,
	 * which is 0.
	 */
	public ImageRegionBuilder computeCenter() {
		assert fields.position != null && fields.width >= 0 && fields.height >= 0;
		return withCenter(new Point(fields.position.x + fields.width / 2, fields.position.y + fields.height / 2));
	}

	public ImageRegionBuilder withCorner(Point p) {
		fields.corner = p;
		return this;
	}

	/**
	 * Shares the center Point rather than copying it.
	 */
	public ImageRegionBuilder cornerAtCenter() {
		assert fields.center != null;
		return this.withCorner(fields.center); 
	}

	/**
	 * Takes the smaller value of each pair, so (30, 10, 5, 20) gives corner (10, 5).
	 */
	public ImageRegionBuilder withMinCorner(int leftX, int rightX, int topY, int bottomY) {
		return withCorner(new Point(leftX > rightX ? rightX : leftX, topY > bottomY ? bottomY : topY));
	}
	
	public ImageRegionBuilder withWidth(int width) {
		fields.width = width;
		return this;
	}

	public ImageRegionBuilder withHeight(int height) {
		fields.height = height;
		return this;
	}

	public ImageRegionBuilder withTemplate(ImageItem template) {
		fields.template = template;
		return this;
	}

	public ImageRegionBuilder withScreen(Frame2 screen) {
		fields.screen = screen;
		return this;
	}

	public ImageRegionBuilder withColor(int color) {
		fields.color = color;
		return this;
	}

	public ImageRegionBuilder withThreshold(int threshold) {
		fields.threshold = threshold;
		return this;
	}

	public ImageRegionBuilder withTextMode(String textMode) {
		fields.textMode = textMode;
		return this;
	}

	public ImageRegionBuilder withTextStyle(String textStyle) {
		fields.textStyle = textStyle;
		return this;
	}

	public ImageRegionBuilder withFont(String font) {
		fields.font = font;
		return this;
	}

	public ImageRegionBuilder withFontSize(int fontSize) {
		fields.fontSize = fontSize;
		return this;
	}

	public ImageRegionBuilder withElement(WebElement element) {
		fields.element = element;
		return this;
	}

	public ImageRegionBuilder withSearchElement(DumpNode searchElement) {
		fields.searchElement = searchElement;
		return this;
	}

	public ImageRegionBuilder withFallbackElement(DumpNode fallbackElement) {
		fields.fallbackElement = fallbackElement;
		return this;
	}
}
