/*
 * Holds the name of an element property that a strategy maps to.
 */
package com.torlelin.image.agent.appium.backend.locator;

public class Property {
    public final String name;

    Property(String name) {
        this.name = name;
    }
}
