package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;

/**
 * Adapts an element of a web dump to Selenium's WebElement for text extraction: its text (or, for
 * inputs, its value) and its page rectangle mapped onto the device screen by the dump's web view.
 * It takes no actions.
 */
public class DumpElementWrapper implements WebElement {
	private final WebDumpElement element;
	private final java.awt.Rectangle screenRect;

	public DumpElementWrapper(WebDumpElement element, WebDumpLoader loader) {
		this.element = element;
		// Converted once at construction: page coordinates are cast to int, then mapped to device
		// pixels by the dump's view adapter.
		this.screenRect = loader.getViewAdapter()
				.toDeviceRectangle(new java.awt.Rectangle((int) element.x, (int) element.y, (int) element.w, (int) element.h));
	}

	@Override
	public String getText() {
		// Null or empty text falls back to the value, which may itself be null.
		return element.text != null && !element.text.isEmpty() ? element.text : element.value;
	}

	@Override
	public Point getLocation() {
		return new Point(screenRect.x, screenRect.y);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(screenRect.width, screenRect.height);
	}

	@Override
	public Rectangle getRect() {
		return new Rectangle(getLocation(), getSize());
	}

	@Override
	public String getTagName() {
		return element.tagName;
	}

	@Override
	public String getAttribute(String name) {
		// The dump's attributes are not exposed, so every name gives null.
		return null;
	}

	@Override
	public boolean isDisplayed() {
		// Every dump element counts as displayed, whatever its rectangle.
		return true;
	}

	@Override
	public boolean isEnabled() {
		// Enabled unless disabled is exactly "true"; a null flag counts as enabled.
		return !"true".equals(element.disabled);
	}

	@Override
	public boolean isSelected() {
		// Selected only when checked is exactly "true".
		return "true".equals(element.checked);
	}

	@Override
	public void click() {
		throw new UnsupportedOperationException("A dump element takes no actions");
	}

	@Override
	public void submit() {
		throw new UnsupportedOperationException("A dump element takes no actions");
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		throw new UnsupportedOperationException("A dump element takes no actions");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("A dump element takes no actions");
	}

	@Override
	public List<WebElement> findElements(By by) {
		throw new UnsupportedOperationException("A dump element has no search");
	}

	@Override
	public WebElement findElement(By by) {
		throw new UnsupportedOperationException("A dump element has no search");
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public <X> X getScreenshotAs(OutputType<X> target) {
		throw new UnsupportedOperationException("A dump element has no screenshot");
	}
}
