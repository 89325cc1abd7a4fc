/*
 * Builds selectors for web content on iOS. Element tags are matched case-insensitively through
 * nodeName, and names through propName, accessibilityLabel or content-desc. Attribute names are
 * not remapped, because the interface default is used. XPath input goes through XPathConverter in
 * web mode, which skips the native renames.
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.Selector.css;
import static com.torlelin.image.agent.appium.backend.locator.Selector.xpath;

class IosWebStrategy extends ElementStrategy implements LocatorStrategy {

    IosWebStrategy(AppType appType, boolean legacyMode) {
        super(appType, legacyMode);
    }

    @Override
    public Property typeAttribute() {
        return nodeNameProp;
    }

    @Override
    public Selector buildSelector(Locator l) {
        String v = l.value;
        switch (l.type) {
            case ID:
                return xpath(String.format("//*[@id='%s']", v));
            case ACCESSIBILITY_ID:
                return xpath(String.format("//*[@content-desc='%s']", v));
            case CLASS_NAME:
                return xpath(String.format("//*[@class='%s']", v));
            case TAG_NAME:
                // The tag is wrapped in (?i) for case-insensitive matching, so "DIV" and "div"
                // select the same elements.
                return xpath(String.format("//*[cmd:matches(@nodeName,'(?i)%s')]", v));
            case NAME:
                return xpath(String.format("//*[@propName='%s' or @accessibilityLabel='%s' or @content-desc='%s']", v, v, v));
            case LINK_TEXT:
                return xpath(String.format("//*[@text='%s']", v));
            case PARTIAL_LINK_TEXT:
                return xpath(String.format("//*[contains(@text,'%s')]", v));
            case CSS:
                return css(String.format("'%s'", v));
            case XPATH:
                // In legacy mode, steps become nodeName matches; in every mode only visible is
                // renamed, to onScreen.
                return xpath(XPathConverter.convertXpathFor(legacyMode, true, v));
            default:
                return Selector.fromLocator(l);
        }
    }

    @Override
    public BaseStrategy copy() {
        // The copy always gets AppType.WEB from the factory, whatever this instance held.
        return newIosWeb(legacyMode);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
