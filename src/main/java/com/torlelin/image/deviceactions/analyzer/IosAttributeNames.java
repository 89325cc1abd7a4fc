/*
 * Builds the ordered attribute-name set for "ios". The first three names are fixed, and
 * StudioConfig.automationMode picks the last two once, at construction.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.application.StudioConfig;

import java.util.LinkedHashSet;

class IosAttributeNames extends LinkedHashSet<String>
{
    final AttributeNamesByPlatform owner;

    IosAttributeNames(AttributeNamesByPlatform owner)
    {
        this.owner = owner;
        this.add("placeholder");
        this.add("text");
        this.add("accessibilityLabel");
        this.add(StudioConfig.automationMode ? "identifier" : "accesibilityIdentifier");
        this.add(StudioConfig.automationMode ? "ios_class" : "class");
    }
}
