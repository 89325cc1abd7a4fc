/*
 * Stores one lookup request and runs it through the shared ElementFinder's findNth for a given
 * xpath and dump root.
 */
package com.torlelin.image.locator;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.ImageRegion;

import java.awt.Rectangle;

public class ElementQuery
{
    final int index;
    final Rectangle bounds;
    final boolean fullyVisible;
    final Rectangle clipArea;

    public ElementQuery(int index, Rectangle bounds, boolean fullyVisible, Rectangle clipArea)
    {
        this.index = index;
        this.bounds = bounds;
        this.fullyVisible = fullyVisible;
        this.clipArea = clipArea;
    }

    public ImageRegion findElement(String xpath, DumpNode root)
    {
        // bounds becomes findNth's clip rectangle and clipArea its total area, so a null bounds
        // skips the visibility filter.
        return ElementFinder.getInstance().findNth(index, bounds, fullyVisible, clipArea, xpath, root);
    }

}
