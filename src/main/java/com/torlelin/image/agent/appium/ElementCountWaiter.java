/*
 * Background thread that polls the Controller every 200 ms for the number of elements matching a
 * query, a type and an area. It stops at the first positive count or when the timeout has passed.
 * getCount should be read after the thread has ended, and it stays 0 if nothing was found in time.
 */
package com.torlelin.image.agent.appium;

import com.torlelin.image.agent.Controller;

import java.awt.Rectangle;

public class ElementCountWaiter extends Thread {
    private final String elementQuery;
    private final String elementType;
    private final long timeoutMillis;
    private final Rectangle searchArea;
    private final Controller controller;

    /**
     * Written by the polling thread without volatile or locking. Reading it after a successful
     * join guarantees that its final value is visible.
     */
    private int result = 0;

    public ElementCountWaiter(Controller controller, String elementQuery, String elementType, Rectangle searchArea,
                              long timeoutMillis) {
        this.controller = controller;
        this.elementQuery = elementQuery;
        this.elementType = elementType;
        // the timeout is at least three seconds
        this.timeoutMillis = Math.max(timeoutMillis, 3000);
        this.searchArea = searchArea;
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        // The timeout is checked only at the top of the loop, so a count call already in progress
        // can run past it.
        while (System.currentTimeMillis() - startTime < this.timeoutMillis) {
            final int elementCount = controller.getElementCountInt(elementQuery, elementType, searchArea);
            if (elementCount > 0) {
                this.result = elementCount;
                return;
            }
            try {
                // An interrupt is swallowed here, and polling continues until the timeout.
                sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public int getCount() {
        return this.result;
    }
}
