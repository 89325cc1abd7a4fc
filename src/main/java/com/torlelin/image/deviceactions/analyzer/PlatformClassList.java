/*
 * Holds a fixed list of platform and class-name pairs. It answers whether a class name is listed
 * for a given platform, or for any platform when the type is null.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.DeviceType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class PlatformClassList
{
    public final List<ImmutablePair<DeviceType, String>> entries;

    @SafeVarargs
    PlatformClassList(ImmutablePair<DeviceType, String>... entries)
    {
        // Arrays.asList wraps the varargs array, so the list has a fixed size, and add or remove
        // throws UnsupportedOperationException.
        this.entries = Arrays.asList(entries);
    }
    
    public  boolean hasPlatformClass(final String hierarchyClass, final DeviceType type)
    {
        for(ImmutablePair<DeviceType, String> entry : this.entries)
        {
            // Example: given an IOS entry for UISlider, ("UISlider", IOS) and ("UISlider", null)
            // return true, but ("UISlider", ANDROID) returns false.
            if (type == null || type.equals(entry.getLeft()))
                if (entry.getRight().equals(hierarchyClass))
                    return true;
        }
    
        return false;
    }
}
