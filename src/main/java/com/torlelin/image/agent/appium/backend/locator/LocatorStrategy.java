/*
 * Contract each platform strategy fills: attribute mapping, the element-type property, and
 * selector building.
 */
package com.torlelin.image.agent.appium.backend.locator;

interface LocatorStrategy {
    default Property mapAttribute(AttributeName name) {
        return Factory.newProperty(name.name);
    }

    Property typeAttribute();

    Selector buildSelector(Locator locator);
}
