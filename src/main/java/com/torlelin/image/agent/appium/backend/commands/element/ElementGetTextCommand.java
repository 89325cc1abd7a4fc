package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Returns the text of the specified element, or an empty string if it cannot be read.
 *
 */
public class ElementGetTextCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		// The empty default is kept whenever the lookup fails or returns no text.
		String res = "";
		try {
			CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
			String deviceId = elem.getBackend().getAppType().kind;
			String xpath = elem.toXpathString();
			// A null text value is turned into an empty string rather than being returned as null.
			Object tmp = api.elementGetText(deviceId, xpath, 0).get("text");
			res = tmp == null ? "" : tmp.toString();
		} catch (Exception ignored) {
			// the result stays empty
		}
		setResult(res);
	}

}
