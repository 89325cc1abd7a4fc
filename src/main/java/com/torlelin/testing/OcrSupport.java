package com.torlelin.testing;

import java.awt.Rectangle;

/**
 * Finds text by OCR for the automation agent: the places where the text stands inside the region.
 */
public interface OcrSupport {
    /**
     * Returns the rectangles inside region where the text is found.
     */
    Rectangle[] getPosition(String text, Rectangle region, String language, int match);
}
