/*
 * Builds a fixed, insertion-ordered set of six attribute names for the "all" entry; unlike the
 * per-platform sets, no configuration flag changes it.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.LinkedHashSet;

class AllAttributeNames extends LinkedHashSet<String>
{
    final AttributeNamesByPlatform owner;

    AllAttributeNames(AttributeNamesByPlatform owner)
    {
        this.owner = owner;
        this.add("id");
        this.add("accessibilityLabel");
        this.add("name");
        this.add("text");
        this.add("class");
        this.add("nodeName");
    }
}
