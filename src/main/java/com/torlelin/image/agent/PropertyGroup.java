/*
 * Collects named property values for one group of a PropertyGroupRegistry. Insertion order is
 * kept, so values are applied in the order they were first added.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;
import java.util.Set;

class PropertyGroup
{

    private LinkedHashMap<String, String> properties;
    final PropertyGroupRegistry owner;

    PropertyGroup(PropertyGroupRegistry owner)
    {
        this.owner = owner;
        this.properties = new LinkedHashMap<>();
    }

    /**
     * First value wins: adding a=1 and then a=2 keeps 1.
     */
    public void addProperty(String propertyName, String value)
    {
        if (!properties.containsKey(propertyName))
        {
            properties.put(propertyName, value);
        }
    }

    public Set<String> getPropertyNames()
    {
        return properties.keySet();
    }

    public String getValue(String propertyName)
    {
        return properties.get(propertyName);
    }

}
