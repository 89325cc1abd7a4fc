/*
 * Reads the property named by the backend's typeAttribute(), not a caller-given name, for the
 * cached element, and returns the response's "text" entry cast to String; native backends get it
 * unchanged.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ElementTextCommand extends BaseCommand {

	@Override
	protected void runCommand() {
		CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
		String raw = (String) this.api.elementGetProperty(elem.getBackend().getAppType().kind,
				elem.toXpathString(), 0, elem.getBackend().typeAttribute().name).get("text");
		// Non-native elements get the value in lower case.
		setResult(elem.getBackend().isNative() ? raw : raw.toLowerCase());
	}
}
