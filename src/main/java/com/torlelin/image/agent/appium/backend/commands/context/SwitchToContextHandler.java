package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.locator.AppType;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;

/**
 * Switches an Android session's locator target to the context named by "name" (any alias of an
 * AppType); an unknown name gives NO_SUCH_CONTEXT.
 */
public class SwitchToContextHandler extends BaseCommand {

	/**
	 * Overridable per platform. Any type besides WEB and NATIVE_INSTRUMENTED gets the plain
	 * Android strategy.
	 */
	protected BaseStrategy strategyFor(AppType type) {
		switch (type) {
			case WEB:
				return BaseStrategy.newWeb();
			case NATIVE_INSTRUMENTED:
				return BaseStrategy.newAndroidInstrumented();
			default:
				return BaseStrategy.newAndroid();
		}
	}

	@Override
	protected void runCommand() {
		// A name that matches no alias gives NO_SUCH_CONTEXT.
		AppType type = AppType.fromAlias(getStringParam("name"))
				.orElseThrow(() -> new STAppiumException(ErrorCode.NO_SUCH_CONTEXT));
		platform.setTarget(strategyFor(type));
		// Answers the canonical name, not the alias the client sent.
		setResult(type.appName);
	}
}
