package com.torlelin.image.agent.appium.backend.commands.context;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.locator.AppType;

import java.util.Arrays;

/**
 * Lists the session's contexts: its native one and the web view.
 */
public class ContextHandlesHandler extends BaseCommand {

	@Override
	protected void runCommand() {
		// The native name follows whether the target is instrumented. The web context is always
		// listed second.
		AppType nativeType = platform.getTarget().isInstrumented() ? AppType.NATIVE_INSTRUMENTED : AppType.NATIVE_NON_INSTRUMENTED;
		setResult(Arrays.asList(nativeType.appName, AppType.WEB.appName));
	}
}
