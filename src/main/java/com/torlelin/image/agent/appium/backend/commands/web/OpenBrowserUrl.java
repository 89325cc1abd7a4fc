/*
 * Launches the url parameter prefixed with a browser scheme. Unless the target is already web, it
 * then runs a switch-to-context command naming the WEB app type, so later commands act on the
 * page.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.locator.AppType;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.google.common.collect.ImmutableMap;

abstract class OpenBrowserUrl extends BaseCommand {

    void openUrl(String schema) {
        api.launch(schema + getStringParam("url"), false, false);
        if (!platform.getTarget().isWeb()) {
            executor.createCommand(WebDriverCommand.SWITCH_TO_CONTEXT, ImmutableMap.of("name", AppType.WEB.kind)).execute();
        }
    }
}
