/*
 * Types the unbracketed value parameter into the element found by the id parameter, using the
 * backend's app kind as device id.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Sends the provided text to the relevant element.
 *
 */
public class ElementSetValueCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		String text = getUnbracketedParam("value");
		String deviceId = elem.getBackend().getAppType().kind;
		api.elementSendText(deviceId, elem.toXpathString(), 0, text);
		// closeKeyboard runs only for non-native backends and only after the text is sent.
		if (!elem.getBackend().isNative()) {
			api.closeKeyboard();
		}
	}
}
