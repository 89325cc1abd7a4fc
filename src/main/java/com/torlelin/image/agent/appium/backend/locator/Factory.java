/*
 * Static helpers that build AttributeName and Property values, whose constructors are
 * package-private.
 */
package com.torlelin.image.agent.appium.backend.locator;

public class Factory {
    public static AttributeName newName(String name) {
        return new AttributeName(name);
    }

    public static Property newProperty(String name) {
        return new Property(name);
    }
}
