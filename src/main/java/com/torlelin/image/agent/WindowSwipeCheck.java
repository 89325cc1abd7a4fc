package com.torlelin.image.agent;

import com.torlelin.image.ImageRegion;

import java.awt.Rectangle;

/**
 * swipeWhileNotFound check: one lookup of the element inside the window (or container) area.
 */
class WindowSwipeCheck implements SwipeFoundCheck {
    private final Controller controller;

    WindowSwipeCheck(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean isFound(String zone, String element, int index, Rectangle area) {
        // Zero timeouts make this a single lookup inside area, not a wait.
        ImageRegion region = controller.waitForElementInt(zone, element, index, 0, area,
                controller.checkZoneAndElement(zone, element), 0, null, null, null);
        // Stored even when null, so a miss clears any earlier region.
        controller.getSt().setRegion(region);
        return region != null;
    }
}
