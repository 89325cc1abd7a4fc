/*
 * Returns the element's width and height as a map of integers, read as string properties through
 * getPropertyValue.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.Factory;
import com.google.common.collect.ImmutableMap;

/**
 * Returns the height and width of the specified element.
 *
 */
public class ElementSizeCommand extends ElementAttributeBaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		String width = getPropertyValue(elem, Factory.newProperty("width"));
		String height = getPropertyValue(elem, Factory.newProperty("height"));
		// Both reads finish before parsing; an empty or decimal string such as "3.5" throws
		// NumberFormatException and no result is set.
		int w = Integer.parseInt(width);
		int h = Integer.parseInt(height);
		setResult(ImmutableMap.of("width", w, "height", h));
	}
}
