package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.locator.Factory;

/**
 * Returns the value of the named attribute of the specified element.
 *
 */
public class ElementAttributeCommand extends ElementAttributeBaseCommand {

	@Override
	protected void runCommand() {
		// Any failure, including an unknown id or attribute, leaves the result unset rather than
		// raising an error.
		try {
			CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
			setResult(getAttributeValue(elem, Factory.newName(getStringParam("name"))));
		} catch (Exception ignored) {
		}
	}
}
