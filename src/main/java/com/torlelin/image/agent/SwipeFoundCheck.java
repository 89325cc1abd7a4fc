package com.torlelin.image.agent;

import java.awt.Rectangle;

/**
 * Tells swipeWhileNotFound whether the element is now found inside the searched area; a found
 * element is left in the command result's region.
 */
interface SwipeFoundCheck {
    /**
     * Returns true once the element is found; area bounds where to look.
     */
    boolean isFound(String zone, String element, int index, Rectangle area);
}
