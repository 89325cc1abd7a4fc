/*
 * Chooses the AppKind for a new, empty Capabilities from the app's name. Null or "no.app" gives
 * NO_APP, "Safari" or "Chrome" gives BROWSER, and any other name gives APP.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.imagestudio.app.AppPackage;

public class CapabilitiesFactory {
    public static Capabilities createCapabilities(AppPackage app) {
        if(app == null) return new Capabilities(AppKind.NO_APP);
        switch (app.getName()){
            case "no.app": return new Capabilities(AppKind.NO_APP);
            case "Safari":
            case "Chrome": return new Capabilities(AppKind.BROWSER);
            default: return new Capabilities(AppKind.APP);
        }

    }
    /**
     * Passes null, so the result is always an empty NO_APP Capabilities.
     */
    public static Capabilities createDefaultCapabilities() {
        return createCapabilities(null);
    }
}
