/*
 * Finds the first element in the current target that matches using and value, raising
 * NO_SUCH_ELEMENT when the search yields nothing or failed.
 */
package com.torlelin.image.agent.appium.backend.commands.element2;

import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.STAppiumException;

import java.util.List;
import java.util.Map;

public class FindElement extends ElementFinderCommand {
    @Override
    protected void runCommand() {
        List<Map<String, String>> elements = findAllElements(
                platform.getTarget(),
                getStringParam("using"),
                getStringParam("value"));
        if (elements.size() == 0) {
            throw new STAppiumException(ErrorCode.NO_SUCH_ELEMENT);
        }
        if (elements.size() == 2) {
        }
        // With several matches, only the first in the API's order is returned.
        setResult(elements.get(0));
    }
}
