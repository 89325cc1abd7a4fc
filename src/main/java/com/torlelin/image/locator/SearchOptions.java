/*
 * Holds per-query settings that queryElements reads: the clip passed to on-screen marking, whether
 * to build a fresh document, and whether to sort results.
 */
package com.torlelin.image.locator;

import java.awt.Rectangle;

public class SearchOptions
{
    /**
     * With every flag false and clip null, an unset option means unsorted results from the root's
     * own document.
     */
    private boolean visible = false;
    private boolean sorted = false;
    private boolean customDocument = false;
    private Rectangle clip = null;

    /**
     * Package-private, so code outside this package gets instances from SearchOptionsFactory; each
     * setter returns this for chaining.
     */
    SearchOptions()
    {

    }

    public SearchOptions setVisible(boolean visible)
    {
        this.visible = visible;
        return this;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public SearchOptions setSorted(boolean sorted)
    {
        this.sorted = sorted;
        return this;
    }

    public boolean isSorted()
    {
        return sorted;
    }

    public SearchOptions setCustomDocument(boolean customDocument)
    {
        this.customDocument = customDocument;
        return this;
    }

    public boolean isCustomDocument()
    {
        return customDocument;
    }

    public SearchOptions setClip(Rectangle clip)
    {
        this.clip = clip;
        return this;
    }

    public Rectangle getClip()
    {
        return clip;
    }


}
