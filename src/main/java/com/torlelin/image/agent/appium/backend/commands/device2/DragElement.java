/*
 * Drags an element found from the request's using and value parameters by the offsetX and offsetY
 * amounts.
 */
package com.torlelin.image.agent.appium.backend.commands.device2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.Selector;

public class DragElement extends BaseCommand {
    @Override
    protected void runCommand() {
        Locator l = Locator.ofStrategy(getStringParam("using"), getStringParam("value"));
        Selector selector = platform.getTarget().buildSelector(l);
        String appType = platform.getTarget().getAppType().kind;
        // The locator goes through the current target's strategy, so the same using/value pair can
        // yield different selector text per target, sent with that target's app type kind.
        api.drag(appType, selector.selectorText(), 0, getInt("offsetX"), getInt("offsetY"));
    }
}
