/*
 * Pairs each of two platforms with a fixed dotted key string for its non-instrumented native
 * setup.
 */
package com.torlelin.image.agent.appium.backend.locator;

public enum PlatformKey {
    IOS("ios.native.nonInstrumented"), ANDROID("android.native.nonInstrumented");

    public final String key;

    PlatformKey(String key) {
        this.key = key;
    }
}
