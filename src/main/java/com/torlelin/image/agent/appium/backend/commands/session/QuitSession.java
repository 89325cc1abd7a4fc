/*
 * Releases the session without touching the app, pressing Home unless the capabilities say not to.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;

public class QuitSession extends QuitSessionBase {
    @Override
    protected void runCommand() {
        releaseSession(platform.transform(CapabilityParser.dontGoHomeOnQuit));
    }
}
