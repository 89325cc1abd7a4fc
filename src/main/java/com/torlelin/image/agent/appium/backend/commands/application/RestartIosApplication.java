/*
 * Restarts the iOS app from its parsed bundle capabilities: it closes the bundle, clears its data,
 * optionally reinstalls it, then launches the same bundle id. With no capabilities it does
 * nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.capabilities.BundleCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Optional;

public class RestartIosApplication extends BaseCommand {

    @Override
    public void runCommand() {
        Optional<BundleCapabilities> cached = platform.transform(CapabilityParser::getBundleCapabilities);
        if (!cached.isPresent())
            return;

        final BundleCapabilities bundle = cached.get();

        api.applicationClose(bundle.bundleId);
        api.applicationClearData(bundle.bundleId);

        // Reinstalling needs both fullReset and an app file; without the file, only the close and
        // the data clear precede the launch.
        if (bundle.fullReset && bundle.app != null) {
            api.uninstall(bundle.bundleId);
            api.install(bundle.app, false, false);
        }

        api.launch(bundle.bundleId, false, true);

    }

}
