/*
 * Builds the three-name ordered set for "wp". StudioConfig.automationMode picks the first and last
 * names when the set is constructed.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.application.StudioConfig;

import java.util.LinkedHashSet;

class WpAttributeNames extends LinkedHashSet<String>
{
    final AttributeNamesByPlatform owner;

    WpAttributeNames(AttributeNamesByPlatform owner)
    {
        this.owner = owner;
        this.add(StudioConfig.automationMode ? "identifier" : "name");
        this.add("text");
        this.add(StudioConfig.automationMode ? "wp_class" : "class");
    }
}
