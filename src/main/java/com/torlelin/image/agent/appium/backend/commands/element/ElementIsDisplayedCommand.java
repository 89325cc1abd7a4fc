package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.Factory;

/**
 * Returns True if the specified element is displayed, and False otherwise.
 * 
 *
 */
public class ElementIsDisplayedCommand extends ElementAttributeBaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		// Any value other than "true", in any case, counts as not displayed.
		setResult("true".equalsIgnoreCase(getPropertyValue(elem, Factory.newProperty("onScreen"))));
	}
}
