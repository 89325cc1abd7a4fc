/*
 * Buffers property values per group name for one Controller and applies a whole group in one pass
 * when flushGroup is called. Groups and their properties keep insertion order, and a group is
 * created by its first addProperty.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;

class PropertyGroupRegistry
{

    private LinkedHashMap<String, PropertyGroup> groups;
    final Controller controller;

    PropertyGroupRegistry(Controller controller)
    {
        this.controller = controller;
        groups = new LinkedHashMap<>();
    }

    private PropertyGroup findGroup(String groupName)
    {
        if (groups.containsKey(groupName))
        {
            return groups.get(groupName);
        }

        return null;
    }

    public void addProperty(String groupName, String propertyName, String value)
    {
        if (!groups.containsKey(groupName))
        {
            groups.put(groupName, new PropertyGroup(this));
        }
        groups.get(groupName).addProperty(propertyName, value);
    }

    // Drops the group without applying its values.
    public void removeDeviceProperties(String groupName)
    {
        groups.remove(groupName);
    }

    /**
     * An unknown group does nothing. Otherwise each buffered property is set on the controller in
     * insertion order with a fresh CommandResult2 and a false flag, and the group is then removed,
     * so a second flush does nothing.
     */
    final void flushGroup(String groupName)
    {
        PropertyGroup group = findGroup(groupName);
        if (group == null)
        {
            return;
        }


        CommandResult2 result = new CommandResult2();
        for (String propertyName : group.getPropertyNames())
        {
            controller.setPropertyInt(result, propertyName, group.getValue(propertyName), false);
        }

        groups.remove(groupName);
    }

}
