package com.torlelin.image.agent;

import java.awt.Rectangle;

/**
 * elementSwipeWhileNotFound check: the element search of isElementFound, without waiting.
 */
class ElementSwipeCheck implements SwipeFoundCheck {
    private final Controller controller;

    ElementSwipeCheck(Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean isFound(String zone, String element, int index, Rectangle area) {
        // A single search without waiting (false), so each swipe step checks the screen once.
        return controller.isElementFoundInt(zone, element, index, false);
    }
}
