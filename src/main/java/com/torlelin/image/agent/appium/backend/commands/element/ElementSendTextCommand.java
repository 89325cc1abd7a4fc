/*
 * Passes the backend's app kind as device id with the element's XPath; unlike
 * ElementSetValueCommand, it never closes the keyboard afterwards.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Sends an empty text to the relevant element.
 *
 */
public class ElementSendTextCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		api.elementSendText(elem.getBackend().getAppType().kind, elem.toXpathString(), 0, "");
	}

}
