package com.torlelin.device;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * A web view on a device screen: its element, and the viewport that places and scales it.
 */
public class DeviceWebView {
	protected final Device device;
	protected final WebElement webViewElement;
	protected double scale = 1.0;
	private ViewportTransform transform = null;

	public DeviceWebView(Device device, WebElement webViewElement) {
		this.device = device;
		this.webViewElement = webViewElement;
	}

	public void setTransform(ViewportTransform transform) {
		this.transform = transform;
		// A null transform fails here. The scale is always taken from the transform.
		this.scale = transform.scale;
	}

	public int getX() {
		// Without a transform the web view sits at the origin.
		return transform != null ? transform.x : 0;
	}

	public int getY() {
		return transform != null ? transform.y : 0;
	}

	public WebElement getWebViewElement() {
		return webViewElement;
	}

	/**
	 * The gesture's point on the device: the web view's location plus the scaled point.
	 */
	public Point getOffsetPoint(GestureElement offset) {
		Point location = webViewElement.getLocation();
		// Uses the element's own location, not the transform's x and y, and truncates the result.
		// Example: location (10, 100), offset (20, 30), scale 2.0 gives (50, 160).
		return new Point((int) (location.x + offset.getX() * scale), (int) (location.y + offset.getY() * scale));
	}

	public Dimension getWebViewSize() {
		return webViewElement.getSize();
	}
}
