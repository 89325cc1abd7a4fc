/*
 * Holds one ordered attribute-name set per platform key, each filled at construction and given
 * this map as its owner.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.HashMap;
import java.util.LinkedHashSet;

final class AttributeNamesByPlatform extends HashMap<String, LinkedHashSet<String>>
{
    AttributeNamesByPlatform()
    {
        // Keys are lowercase strings, so any other key, such as "Android", gets null from get.
        this.put("android", new AndroidAttributeNames(this));
        this.put("ios", new IosAttributeNames(this));
        this.put("wp", new WpAttributeNames(this));
        this.put("web", new WebAttributeNames(this));
        this.put("all", new AllAttributeNames(this));
    }
}
