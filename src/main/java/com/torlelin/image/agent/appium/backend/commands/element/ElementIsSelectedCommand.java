package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.Factory;

/**
 * Returns True if the specified element is selected (i.e. selected property is true), and False otherwise.
 *
 */
public class ElementIsSelectedCommand extends ElementAttributeBaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		// Any value other than "true", in any case, counts as not selected.
		setResult("true".equalsIgnoreCase(getPropertyValue(elem, Factory.newProperty("selected"))));
	}
}
