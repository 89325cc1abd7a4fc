/*
 * Wraps the attribute name that a caller asks a strategy to map.
 */
package com.torlelin.image.agent.appium.backend.locator;

public class AttributeName {
    public final String name;

    AttributeName(String name) {
        this.name = name;
    }
}
