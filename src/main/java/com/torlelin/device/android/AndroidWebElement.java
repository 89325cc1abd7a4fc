/*
 * Adapts a UiAutomatorClient element, identified by method, value and index, to Selenium's
 * WebElement interface. click, sendKeys and loadBounds each call identifyElement again and cache
 * the returned rectangle as point and size. Location and size are loaded lazily on first request.
 * Queries the lookup cannot answer return null or false, and lookup failures are rethrown as
 * RuntimeException.
 */
package com.torlelin.device.android;

import java.awt.Rectangle;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AndroidWebElement implements WebElement {
	
	String method = null; 
	String value = null;
	int index = 0;
	
	UiAutomatorClient driver = null;
	
	boolean displayed = false;
	boolean enabled = false;
	
	Dimension size = null;
	Point point = null;
	
	public AndroidWebElement(UiAutomatorClient driver, String method, String value, int index) {
		this.driver = driver;
		this.method = method;
		this.value = value;
		this.index = index;
	}

	@Override
	public void clear() {
		
		
	}

	@Override
	public void click() {
		Rectangle bounds;
		try {
			// Only click sets the first boolean; sendKeys sets the second and passes text;
			// loadBounds sets neither.
			bounds = driver.identifyElement(method, value, index, true, false, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(bounds.x,bounds.y);
		size = new Dimension(bounds.width,bounds.height);
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public String getAttribute(String name) {
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public Point getLocation() {
		// Both getters test size, which is always assigned together with point, so a single lookup
		// fills both.
		if (size == null) {
			loadBounds();
		}
		return point;
	}

	@Override
	public Dimension getSize() {
		if (size == null) {
			loadBounds();
		}
		return size;
	}

	public void loadBounds() {
		Rectangle bounds = null;
		try {
			bounds = driver.identifyElement(method, value, index, false, false, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(bounds.x,bounds.y);
		size = new Dimension(bounds.width,bounds.height);
	}
	
	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		// Displayed and enabled only show that bounds were fetched at least once; before any
		// lookup both report false.
		return size != null;
	}

	@Override
	public boolean isEnabled() {
		return size != null;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		Rectangle bounds = null;
		try {
			// Only the first CharSequence is sent; an empty array throws
			// ArrayIndexOutOfBoundsException before any lookup.
			bounds = driver.identifyElement(method, value, index, false, true, keysToSend[0].toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		point = new Point(bounds.x,bounds.y);
		size = new Dimension(bounds.width,bounds.height);
	}

	@Override
	public void submit() {
		
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// May trigger a lookup through getLocation.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		throw new UnsupportedOperationException("No element screenshots from the UI dump");
	}

}
