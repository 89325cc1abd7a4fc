/*
 * Builds the ordered attribute-name set for "web". StudioConfig.automationMode picks the id and
 * tag-name entries at construction; the other three are fixed.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.application.StudioConfig;

import java.util.LinkedHashSet;

class WebAttributeNames extends LinkedHashSet<String>
{
    final AttributeNamesByPlatform owner;

    WebAttributeNames(AttributeNamesByPlatform owner)
    {
        this.owner = owner;
        this.add(StudioConfig.automationMode ? "html_id" : "id");
        this.add("name");
        this.add("text");
        this.add("value");
        this.add(StudioConfig.automationMode ? "html_tag" : "nodeName");
    }
}
