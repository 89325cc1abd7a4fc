/*
 * Adds a legacy-mode flag for the iOS strategies, fixed at construction.
 */
package com.torlelin.image.agent.appium.backend.locator;

abstract class ElementStrategy extends BaseStrategy {

    protected final boolean legacyMode;

    ElementStrategy(AppType appType, boolean legacyMode) {
        super(appType);
        this.legacyMode = legacyMode;
    }
}
