/*
 * Reports the element's rectangle as one map of integer x, y, width and height, built from four
 * separate property reads.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.Factory;
import com.google.common.collect.ImmutableMap;

/**
 * Returns the location, width, and height of the specified element.
 *
 */
public class ElementRectCommand extends ElementAttributeBaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		String width = getPropertyValue(elem, Factory.newProperty("width"));
		String height = getPropertyValue(elem, Factory.newProperty("height"));
		String xLocation = getPropertyValue(elem, Factory.newProperty("x"));
		String yLocation = getPropertyValue(elem, Factory.newProperty("y"));
		// Parsing starts only after all four reads; a string like "10.0" throws
		// NumberFormatException, leaving the result unset.
		int w = Integer.parseInt(width);
		int h = Integer.parseInt(height);
		int x = Integer.parseInt(xLocation);
		int y = Integer.parseInt(yLocation);
		// ImmutableMap keeps insertion order, so keys come out x, y, width, height.
		setResult(ImmutableMap.of("x", x, "y", y, "width", w, "height", h));
	}
}
