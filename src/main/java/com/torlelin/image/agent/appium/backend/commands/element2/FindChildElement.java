/*
 * Finds the first element under a parent: the parent id from the request is looked up in the cache
 * to get its locator, which scopes the search, and the first match becomes the result.
 */
package com.torlelin.image.agent.appium.backend.commands.element2;

import com.torlelin.image.agent.appium.backend.commands.STAppiumException;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.cache.CacheEntry;

import java.util.List;
import java.util.Map;

public class FindChildElement extends ElementFinderCommand {
    @Override
    protected void runCommand() {
        String parentElementId = getStringParam("id");
        // Only the cached entry's locator is sent to the search, not the id itself.
        CacheEntry entry = api.getElementDataFromAppiumId(parentElementId);

        List<Map<String, String>> elementI = findElements(
                platform.getTarget().copy(),
                entry.getLocator(),
                getStringParam("using"),
                getStringParam("value"));
        // An empty list covers both no matches and a lookup failure that was logged and swallowed.
        if (elementI.size() == 0) {
            throw new STAppiumException(ErrorCode.NO_SUCH_ELEMENT);
        }
        if (elementI.size() == 2) {
        }
        setResult(elementI.get(0));
    }
}
