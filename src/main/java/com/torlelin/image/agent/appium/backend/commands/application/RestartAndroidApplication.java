/*
 * Restarts the Android app from its parsed capabilities: it closes the package, clears its data,
 * optionally reinstalls it, then launches the component name. With no capabilities it does
 * nothing.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

import com.torlelin.image.agent.appium.backend.capabilities.AppCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Optional;

public class RestartAndroidApplication extends BaseCommand {

    @Override
    public void runCommand() {

        Optional<AppCapabilities> cached = platform.transform(CapabilityParser::getAppCapabilities);
        if (!cached.isPresent())
            return;

        final AppCapabilities app = cached.get();

        api.applicationClose(app.packageName);
        api.applicationClearData(app.packageName);

        // Reinstalling needs both fullReset and an app file; without the file, only the close and
        // the data clear happen before the launch.
        if (app.fullReset && app.app != null) {
            api.uninstall(app.packageName);
            api.install(app.app, false, false);
        }
        api.launch(app.getComponentName(), false, true);

    }

}
