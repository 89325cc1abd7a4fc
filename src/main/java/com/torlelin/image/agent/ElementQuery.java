/*
 * Contract for element lookups on a session's screen: waiting for an element to appear under a
 * chosen recognition method, search region and matching options, and counting matches within a
 * region.
 */
package com.torlelin.image.agent;

import com.torlelin.image.RecognitionMethod;

import java.awt.Rectangle;
import java.util.Map;

public interface ElementQuery {

    Map<?, Object> waitForElementToAppear(String sid, String text, int timeoutInSecs, int interval, Rectangle searchedRegion, RecognitionMethod recognitionMethod, boolean isCaseSensitive, String imageFileName, boolean isFullWord, boolean isRegex, Rectangle amount);
    int getElementCountInt(String sid, String searchedElement, Rectangle expectedRegion);
}
