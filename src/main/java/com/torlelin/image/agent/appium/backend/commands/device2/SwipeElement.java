/*
 * Gathers the swipe settings, delay, round limit and click flag from the request and hands them,
 * with selector text built by the current target, to a single API call.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.Selector;

public class SwipeElement extends BaseCommand {
    @Override
    protected void runCommand() {
        Locator l = Locator.ofStrategy(getStringParam("using"), getStringParam("value"));
        // The target strategy builds the selector, so its text fits the app type kind passed
        // alongside it.
        Selector selector = platform.getTarget().buildSelector(l);
        String dir = getStringParam("direction");
        int offset = getInt("offset");
        int duration = getInt("duration");
        int delay = getInt("delay");
        int maxSwipeRounds = getInt("maxSwipeRounds");
        Boolean doClick = getBooleanParam("doClick");
        String appType = platform.getTarget().getAppType().kind;
        api.swipeWhileNotFound(dir, offset, duration, appType, selector.selectorText(), 0, delay, maxSwipeRounds, doClick);
    }
}
