/*
 * Each method starts a fresh SearchOptions with one setting changed; callers chain more setters,
 * as findAll does with withVisible(...).setSorted(...).
 */
package com.torlelin.image.locator;

public class SearchOptionsFactory
{
    public static SearchOptions withVisible(boolean visible)
    {
        return new SearchOptions().setVisible(visible);
    }

    public static SearchOptions withSorted(boolean sorted)
    {
        return new SearchOptions().setSorted(sorted);
    }

    public static SearchOptions withCustomDocument(boolean customDocument)
    {
        return new SearchOptions().setCustomDocument(customDocument);
    }
}
