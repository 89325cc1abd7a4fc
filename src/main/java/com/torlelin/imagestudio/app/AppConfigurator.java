/*
 * Callback interface: after an app is configured, implementers receive the app and its
 * capabilities.
 */
package com.torlelin.imagestudio.app;

import com.torlelin.image.agent.appium.Capabilities;

public interface AppConfigurator {
    void onAppConfigured(AppPackage app, Capabilities capabilities);
}
