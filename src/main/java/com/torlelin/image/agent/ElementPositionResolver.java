package com.torlelin.image.agent;

import java.awt.Point;

/**
 * Locates a zone element on the current screen; multi-touch gestures use it to turn zone events
 * into coordinates.
 */
@FunctionalInterface
public interface ElementPositionResolver {
    /**
     * Returns a screen point for the element in zone; index selects which match.
     */
    Point getPosition(String zone, String element, int index);
}
