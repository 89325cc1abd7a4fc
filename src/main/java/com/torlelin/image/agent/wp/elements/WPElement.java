package com.torlelin.image.agent.wp.elements;

import com.torlelin.image.agent.wp.WPDevice;
import com.torlelin.image.agent.wp.WPNode;

import java.util.Collections;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;

/**
 * A Windows Phone UI element of a dump, driven through the device: a click taps its centre, or
 * the point at the offset set with the attribute "set.click.offset:x,y".
 */
public class WPElement implements WebElement {
	private static final String CLICK_OFFSET = "set.click.offset:";

	private final WPDevice device;
	private final WPNode node;
	private java.awt.Point clickOffset = null;

	public WPElement(WPDevice device, WPNode node) {
		this.device = device;
		this.node = node;
	}

	public WPNode getNode() {
		return node;
	}

	private int intProperty(String key) {
		String value = node.getPropertyValue(key);
		// A missing or empty property reads as 0. Fractions are cut toward zero: "12.7" gives 12
		// and "-3.5" gives -3. Text that is not a number throws NumberFormatException.
		return value == null || value.isEmpty() ? 0 : (int) Double.parseDouble(value);
	}

	@Override
	public void click() {
		Rectangle r = getRect();
		// Without an offset the tap goes to the centre: x 10 and width 101 give 10 + 50 = 60. An
		// offset counts from the element's top-left corner.
		int x = clickOffset != null ? r.x + clickOffset.x : r.x + r.width / 2;
		int y = clickOffset != null ? r.y + clickOffset.y : r.y + r.height / 2;
		device.tap(x, y);
	}

	@Override
	public void submit() {
		click();
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		// Taps first, then sends all the sequences joined as one text.
		click();
		StringBuilder text = new StringBuilder();
		for (CharSequence s : keysToSend)
			text.append(s);
		device.sendText(text.toString());
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("clear is not supported on Windows Phone elements");
	}

	@Override
	public String getTagName() {
		return node.getPropertyValue(WPNode.CLASS_KEY);
	}

	/**
	 * "set.click.offset:x,y" sets the point a click taps, relative to the element, and returns it.
	 */
	@Override
	public String getAttribute(String name) {
		// Reading this attribute changes state: every later click uses the offset. For example,
		// "set.click.offset:5, 7" makes clicks tap at r.x + 5, r.y + 7 and returns "5, 7". A value
		// with no comma throws ArrayIndexOutOfBoundsException.
		if (name.startsWith(CLICK_OFFSET)) {
			String[] xy = name.substring(CLICK_OFFSET.length()).split(",");
			clickOffset = new java.awt.Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			return name.substring(CLICK_OFFSET.length());
		}
		return node.getPropertyValue(name);
	}

	@Override
	public boolean isSelected() {
		return "true".equalsIgnoreCase(node.getPropertyValue("selected"));
	}

	@Override
	public boolean isEnabled() {
		return node.isEnabled();
	}

	@Override
	public String getText() {
		String text = node.getPropertyValue("text");
		// Never null: a missing text property reads as "".
		return text == null ? "" : text;
	}

	@Override
	public List<WebElement> findElements(By by) {
		// Child elements are never searched; the result is always empty.
		return Collections.emptyList();
	}

	@Override
	public WebElement findElement(By by) {
		throw new UnsupportedOperationException("findElement is not supported on Windows Phone elements");
	}

	@Override
	public boolean isDisplayed() {
		return node.isVisible();
	}

	@Override
	public Point getLocation() {
		return new Point(intProperty(WPNode.X_KEY), intProperty(WPNode.Y_KEY));
	}

	@Override
	public Dimension getSize() {
		return new Dimension(intProperty(WPNode.WIDTH_KEY), intProperty(WPNode.HEIGHT_KEY));
	}

	@Override
	public Rectangle getRect() {
		return new Rectangle(getLocation(), getSize());
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public <X> X getScreenshotAs(OutputType<X> target) {
		throw new UnsupportedOperationException("Screenshots of Windows Phone elements are not supported");
	}

	@Override
	public String toString() {
		return getTagName() + getRect();
	}
}
