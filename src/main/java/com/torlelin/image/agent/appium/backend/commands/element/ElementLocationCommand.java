/*
 * Returns the element's position as a map of integer x and y, read as the string properties "x"
 * and "y".
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.Factory;
import com.google.common.collect.ImmutableMap;

/**
 * Returns the location of the specified element.
 *
 */
public class ElementLocationCommand extends ElementAttributeBaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		String xLocation = getPropertyValue(elem, Factory.newProperty("x"));
		String yLocation = getPropertyValue(elem, Factory.newProperty("y"));
		// Each value must be a plain integer string; "12.5" makes parseInt throw and no result is
		// set.
		int x = Integer.parseInt(xLocation);
		int y = Integer.parseInt(yLocation);
		setResult(ImmutableMap.of("x", x, "y", y));
	}
}
