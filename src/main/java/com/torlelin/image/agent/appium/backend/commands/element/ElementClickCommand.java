/*
 * Clicks the element whose cached entry matches the id parameter, passing its backend's app kind
 * as device id and its XPath string.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Clicks on the specified element.
 *
 */
public class ElementClickCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		String deviceId = elem.getBackend().getAppType().kind;
		api.click(deviceId, elem.toXpathString(), 0, 1);
	}
}
