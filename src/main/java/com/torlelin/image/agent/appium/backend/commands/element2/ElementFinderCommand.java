/*
 * Shared lookup for the element-finding commands: using/value becomes a locator, the given
 * strategy turns it into a selector, the API is queried under an optional parent, and each
 * returned id is wrapped as a map with key ELEMENT. Lookup failures are logged and produce an
 * empty list, leaving each subclass to decide whether zero results is an error.
 */
package com.torlelin.image.agent.appium.backend.commands.element2;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;
import com.torlelin.image.agent.appium.backend.locator.Locator;
import com.torlelin.image.agent.appium.backend.locator.LocatorType;
import com.torlelin.image.agent.appium.backend.locator.Selector;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class ElementFinderCommand extends BaseCommand {
    /**
     * Gives each id the single-key result shape, e.g. 'abc' becomes {ELEMENT=abc}.
     */
    private static final Function<String, Map<String, String>> elementWrapper = elementId ->
            ImmutableMap.of("ELEMENT", elementId);

    private static final List<LocatorType> locatorTypes = Arrays.asList(
            LocatorType.TAG_NAME,
            LocatorType.CLASS_NAME,
            LocatorType.NAME,
            LocatorType.PARTIAL_LINK_TEXT,
            LocatorType.LINK_TEXT,
            LocatorType.XPATH,
            LocatorType.ACCESSIBILITY_ID,
            LocatorType.ID
    );

    static void validateLocator(Locator locator) {
        if (locatorTypes.contains(locator.type)) {
        }
    }

    /**
     * Passes an empty parent string, which is what top-level finds send in place of a parent
     * locator.
     */
    protected List<Map<String, String>> findAllElements(BaseStrategy strategy, String using, String value) {
        return findElements(strategy, "", using, value);
    }

    protected List<Map<String, String>> findElements(BaseStrategy strategy, String parent, String using, String value) {
        Locator locator = Locator.ofStrategy(using, value);
        validateLocator(locator);
        Selector selector = strategy.buildSelector(locator);

        try {
            // The API receives a copy of the strategy rather than the caller's instance, plus the
            // selector's name and value.
            return api.findElements(strategy.copy(), parent, selector.name, selector.value).stream()
                   .map(elementWrapper).collect(Collectors.toList());
        } catch (Exception e) {
            // Errors end here after logging; the empty list lets FindElement report
            // NO_SUCH_ELEMENT while FindElements returns an empty result.
            _log.error(String.valueOf(e), e);
        }
        return new ArrayList<>();
    }
}
