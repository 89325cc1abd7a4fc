/*
 * Ends the session; when the app capabilities ask for full reset and going home is not suppressed,
 * it first clears the app's data and uninstalls it by package name before the shared release.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.AppCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;

import java.util.Optional;

public class DeleteSession extends QuitSessionBase {
    @Override
    protected void runCommand() {
        Optional<AppCapabilities> appProps = platform.transform(CapabilityParser::getAppCapabilities);
        boolean dontGoHome = platform.transform(CapabilityParser.dontGoHomeOnQuit);
        // dontGoHome suppresses this full-reset cleanup as well as the Home press.
        if (!dontGoHome && appProps.isPresent() && ((AppCapabilities) appProps.get()).fullReset) {
            api.applicationClearData(((AppCapabilities) appProps.get()).packageName);
            api.uninstall(((AppCapabilities) appProps.get()).packageName);
        }
        releaseSession(dontGoHome);
    }
}
