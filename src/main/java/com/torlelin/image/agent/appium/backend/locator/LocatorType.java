/*
 * Kinds of locator that Locator.ofStrategy produces, one per accepted strategy name.
 */
package com.torlelin.image.agent.appium.backend.locator;

public enum LocatorType {
    NAME,
    CLASS_NAME,
    TAG_NAME,
    ID,
    ACCESSIBILITY_ID,
    LINK_TEXT,
    PARTIAL_LINK_TEXT,
    XPATH,
    CSS,
    ANDROID_UIAUTOMATOR,
    IOS_UIAUTOMATION
}
