package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Collection;

/**
 * Types the "value" keys into the focused element; a JSON array arrives as a list and is joined.
 */
public class SendKeysHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		Object value = params.get("value");
		StringBuilder text = new StringBuilder();
		// List items are joined without a separator, so ["a", "b"] types "ab".
		if (value instanceof Collection) {
			((Collection<?>) value).forEach(text::append);
		} else if (getArrayParam("value") != null) {
			for (Object o : getArrayParam("value")) {
				text.append(o);
			}
		} else {
			// A plain value is typed as its string form.
			text.append(value);
		}
		api.sendText(text.toString());
	}
}
