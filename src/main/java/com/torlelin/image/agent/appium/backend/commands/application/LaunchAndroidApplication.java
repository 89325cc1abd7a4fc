/*
 * Launches the Android app described by the platform's parsed app capabilities. A browser URL
 * prefix is launched directly. Otherwise, an app file, if given, is installed first, and the
 * package and main activity the install reports are stored as platform parameters. The
 * capabilities are then parsed again and the resulting component name is launched.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.capabilities.AppCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Map;
import java.util.Optional;

public class LaunchAndroidApplication extends BaseCommand {

    @Override
    public void runCommand() {

        Optional<AppCapabilities> cached = platform.transform(CapabilityParser::getAppCapabilities);
        if (!cached.isPresent())
            return;

        final AppCapabilities app = cached.get();

        if (app.hasBrowserUrlPrefix()) {
            api.launch(app.browserUrlPrefix, false, app.stopAppOnReset);
        } else {
            if (app.app != null) {
                Map<String, ?> device = api.install(app.app, app.instrumentApp, app.noReset);

                String packageName = null;
                String mainActivity = null;
                try {
                    packageName = device.get("Package").toString();
                    mainActivity = device.get("Main Activity").toString();
                } finally {
                    // Both values are stored only when both were read. If a lookup fails, for
                    // example because the "Main Activity" key is missing, its exception still
                    // propagates and the parameters stay unchanged.
                    if (packageName != null && mainActivity != null) {
                        platform.putParam("appPackage", packageName);
                        platform.putParam("appActivity", mainActivity);
                    }
                }
            }

            // Capabilities may have changed after the install above
            cached = platform.transform(CapabilityParser::getAppCapabilities);
            if (!cached.isPresent())
                return;

            final AppCapabilities requestApp = cached.get();

            // Without a component name, nothing is launched and the command ends quietly.
            if (requestApp.getComponentName() != null) {
                api.launch(cached.get().getComponentName(), requestApp.instrumentApp, requestApp.stopAppOnReset);
            }
        }
    }
}
