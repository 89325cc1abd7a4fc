/*
 * Returns every element under a parent, scoped by the locator cached for the parent id; unlike the
 * single-element variant it passes the target itself rather than a copy, and an empty list is a
 * normal result.
 */
package com.torlelin.image.agent.appium.backend.commands.element2;

import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.List;
import java.util.Map;

public class FindChildElements extends ElementFinderCommand {
    @Override
    protected void runCommand() {
        String parentElementId = getStringParam("id");
        CacheEntry entry = api.getElementDataFromAppiumId(parentElementId);

        List<Map<String, String>> response = findElements(
                platform.getTarget(),
                entry.getLocator(),
                getStringParam("using"),
                getStringParam("value"));
        setResult(response);
    }
}
