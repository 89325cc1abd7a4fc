/*
 * Holds a helper that moves the browser back one history entry by running JavaScript.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.commands.AppiumDriverApi;

public abstract class BrowserNavigation {

    static void goBack(AppiumDriverApi api) {
        api.hybridRunJavascript("", 0, "window.history.back()");
    }
}
