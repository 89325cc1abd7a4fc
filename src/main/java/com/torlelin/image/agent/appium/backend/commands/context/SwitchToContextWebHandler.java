package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.locator.AppType;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

/**
 * iOS side of the context switch; the legacy attribute set follows the session's automation
 * name, as when the session was created.
 */
public class SwitchToContextWebHandler extends SwitchToContextHandler {

	@Override
	protected BaseStrategy strategyFor(AppType type) {
		// Read again from the session's capabilities on every switch.
		boolean legacy = platform.transform(CapabilityParser::isUiAutomation);
		switch (type) {
			case WEB:
				return BaseStrategy.newIosWeb(legacy);
			case NATIVE_INSTRUMENTED:
				return BaseStrategy.newIosInstrumented(legacy);
			// Any other type gets the plain iOS strategy with the same legacy flag.
			default:
				return BaseStrategy.newIos(legacy);
		}
	}
}
