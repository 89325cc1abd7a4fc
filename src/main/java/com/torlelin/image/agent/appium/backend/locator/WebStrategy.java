/*
 * Builds selectors for web content, finding tags case-insensitively on nodeName and names through
 * propName, text or content-desc. XPath input goes through convertXpath in node mode, so plain
 * steps become nodeName matches. Attribute names are not remapped.
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.Selector.css;
import static com.torlelin.image.agent.appium.backend.locator.Selector.xpath;

class WebStrategy extends BaseStrategy implements LocatorStrategy {

    WebStrategy(AppType appType) {
        super(appType);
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
                return xpath(String.format("//*[cmd:matches(@nodeName,'(?i)%s')]", v));
            case NAME:
                return xpath(String.format("//*[@propName='%s' or @text='%s' or @content-desc='%s']", v, v, v));
            case LINK_TEXT:
                return xpath(String.format("//*[@text='%s']", v));
            case PARTIAL_LINK_TEXT:
                return xpath(String.format("//*[contains(@text,'%s')]", v));
            case CSS:
                return css(String.format("'%s'", v));
            case XPATH:
                return xpath(XPathConverter.convertXpath(true, v));
            default:
                return Selector.fromLocator(l);
        }
    }

    @Override
    public BaseStrategy copy() {
        // Always returns a WEB instance from newWeb.
        return newWeb();
    }

    @Override
    public Object clone() {
        return copy();
    }
}
