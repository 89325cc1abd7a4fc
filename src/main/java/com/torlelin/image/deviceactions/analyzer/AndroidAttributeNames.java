/*
 * Builds the ordered attribute-name set for the "android" entry. StudioConfig.automationMode picks
 * every name except "text" when the set is constructed.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.application.StudioConfig;

import java.util.LinkedHashSet;

class AndroidAttributeNames extends LinkedHashSet<String>
{
    final AttributeNamesByPlatform owner;

    AndroidAttributeNames(AttributeNamesByPlatform owner)
    {
        this.owner = owner;
        // The flag is read only here, so switching it later leaves a set that is already built
        // unchanged.
        this.add(StudioConfig.automationMode ? "placeholder" : "hint");
        this.add("text");
        this.add(StudioConfig.automationMode ? "identifier" : "id");
        this.add(StudioConfig.automationMode ? "accessibilitylabel" : "contentDescription");
        this.add(StudioConfig.automationMode ? "android_class" : "class");
    }
}
