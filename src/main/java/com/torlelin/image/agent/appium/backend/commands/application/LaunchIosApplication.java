/*
 * Launches the iOS app described by the platform's parsed bundle capabilities. A browser URL
 * prefix is launched directly, with the third launch flag set to true. Otherwise, an app file, if
 * given, is installed; when fullReset is set it is also uninstalled and installed again. The
 * reported package is stored as the bundleId parameter, then the capabilities are re-parsed and
 * the bundle id is launched.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.capabilities.BundleCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;
import java.util.Optional;

public class LaunchIosApplication extends BaseCommand {

    @Override
    public void runCommand() {

        Optional<BundleCapabilities> cached = platform.transform(CapabilityParser::getBundleCapabilities);

        if (!cached.isPresent())
            return;

        final BundleCapabilities bundle = cached.get();
        if (bundle.hasBrowserUrlPrefix()) {
            api.launch(bundle.browserUrlPrefix, false, true);
        } else {
            if (bundle.app != null) {
                Map<String, ?> device = api.install(bundle.app, bundle.instrumentApp, bundle.noReset);
                String packageName = null;

                try {
                    packageName = device.get("Package").toString();
                    if (bundle.fullReset) {
                        api.uninstall(packageName);
                        api.install(bundle.app, bundle.instrumentApp, bundle.noReset);
                    }

                } finally {
                    // The package is saved even when the uninstall or reinstall throws, because it
                    // was read before them; a failed read leaves the parameter untouched.
                    if (packageName != null) {
                        platform.putParam("bundleId", packageName);
                    }
                }
            }

            // Capabilities may have changed after the install above
            cached = platform.transform(CapabilityParser::getBundleCapabilities);
            if (!cached.isPresent())
                return;

            final BundleCapabilities requestBundle = cached.get();

            if (requestBundle.bundleId != null) {
                api.launch(requestBundle.bundleId, requestBundle.instrumentApp, requestBundle.stopAppOnReset);
            }
        }

    }
}
