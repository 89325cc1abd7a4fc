/*
 * Common teardown for the quit commands: it may generate a report, press Home and clear network
 * conditions, then releases the client and resets the executor even if one of those steps throws.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.google.common.collect.ImmutableMap;

abstract class QuitSessionBase extends BaseCommand {
    protected void releaseSession(boolean dontGoHome) {
        try {
            if (platform.transform(CapabilityParser::getReportOptions).isPresent()) {
                api.generateReport(false);
            }
            if (!dontGoHome) {
                executor.createCommand(
                        WebDriverCommand.DEVICE_ACTION,
                        ImmutableMap.of("action", "Home")).execute();
            }
            // SetNetworkProfile marks the platform initialized after applying a profile, so this
            // clears conditions that a profile may have set.
            if (platform.isInitialized()) {
                executor.createCommand(WebDriverCommand.CLEAR_NETWORK_CONDITIONS).execute();
            }
        } finally {
            // Runs in finally so that a failing report or device command still leaves the executor
            // reset for a new session.
            api.releaseClient();
            executor.reset();
        }
    }
}
