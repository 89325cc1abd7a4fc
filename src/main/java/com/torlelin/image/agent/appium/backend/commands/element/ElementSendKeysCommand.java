/*
 * Sends an empty string to the element found by the id parameter, reading no value parameter, then
 * closes the keyboard when its backend is not native.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.cache.CacheEntry;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ElementSendKeysCommand extends BaseCommand {

    @Override
    protected void runCommand() {
        CacheEntry elem = api.getElementDataFromAppiumId(getStringParam("id"));
        this.api.elementSendText(elem.getBackend().getAppType().kind,
                elem.toXpathString(), 0, "");
        if (!elem.getBackend().isNative()) {
            this.api.closeKeyboard();
        }
    }

}
