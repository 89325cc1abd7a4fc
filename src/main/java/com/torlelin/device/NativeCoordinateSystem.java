/*
 * Tracks where a web-view element sits in native coordinates and how its width compares with a web
 * coordinate system. update must run before getX or getY, because position stays null until then.
 * The two compute methods ignore their argument here and read the element directly; subclasses may
 * override them.
 */
package com.torlelin.device;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class NativeCoordinateSystem {
	protected Device device;
	protected WebElement webViewElement;
    protected Point position;
	protected Dimension dimension;
	protected double scale = 1;
	
	public NativeCoordinateSystem(Device deviceArg, WebElement webViewElementArg) {
		device = deviceArg;
		webViewElement = webViewElementArg;
	}
	protected WebElement getWebViewElement() {
		return webViewElement;
	}
	public int getX() {
		return position.x;
	}
	public int getY() {
		return position.y;
	}
	public void update(WebCoordinateSystem webCoordinateSystem) {
		dimension = computeDimension();
		// Native width divided by web width: 1080 over 360 gives a scale of 3.0. A web width of
		// zero yields Infinity, because the division is done in double.
		scale = (double)dimension.width / (double)webCoordinateSystem.getWidth();
		position = computePosition(webCoordinateSystem);
	}
	
	public Point computePosition(WebCoordinateSystem webCoordinateSystem) {
		return webViewElement.getLocation();
	}
	
	public Dimension computeDimension() {
		return webViewElement.getSize();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Native coordinate system, ");
		sb.append("with web element " + webViewElement);
		sb.append("position: " + position);
		sb.append("dimension: " + dimension);
		return sb.toString();
	}
	
	
}
