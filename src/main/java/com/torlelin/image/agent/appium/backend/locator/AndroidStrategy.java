/*
 * Turns locators into selectors for Android native views, mostly as XPath over the resource-id,
 * content-desc, class and text attributes. mapAttribute and typeAttribute tell callers which
 * element property holds a requested attribute and the element type. buildSelector pastes the
 * locator value into an XPath template or hands XPath input to XPathConverter in class-based mode.
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.Selector.css;
import static com.torlelin.image.agent.appium.backend.locator.Selector.xpath;

class AndroidStrategy extends BaseStrategy implements LocatorStrategy {
    AndroidStrategy(AppType appType) {
        super(appType);
    }

    /**
     * The copy keeps appType, so instrumented and non-instrumented instances stay distinct.
     */
    @Override
    public BaseStrategy copy() {
        return new AndroidStrategy(this.appType);
    }

    @Override
    public Property mapAttribute(AttributeName name) {
        switch (name.name.toLowerCase()) {
            case "name":
                return Factory.newProperty("content-desc");
            default:
                return Factory.newProperty(name.name);
        }
    }

    @Override
    public Property typeAttribute() {
        return classNameProp;
    }

    @Override
    public Selector buildSelector(Locator l) {
        String v = l.value;
        switch (l.type) {
            case ID:
                return xpath(String.format("//*[@resource-id='%s' or @id='%s']", v, v));
            case ACCESSIBILITY_ID:
                return xpath(String.format("//*[@content-desc='%s']", v));
            case CLASS_NAME:
                return xpath(String.format("//*[@class='%s']", v));
            case TAG_NAME:
                return xpath(String.format("//*[@class='%s']", v));
            case NAME:
                return xpath(String.format("//*[@text='%s' or @content-desc='%s']", v, v));
            case LINK_TEXT:
                return xpath(String.format("//*[@text='%s']", v));
            case PARTIAL_LINK_TEXT:
                return xpath(String.format("//*[contains(@text,'%s')]", v));
            case CSS:
                return css(String.format("'%s'", v));
            case XPATH:
                // Passing false selects class predicates, so a step such as Button becomes
                // *[@class='Button'].
                return xpath(XPathConverter.convertXpath(false, l.value));
            // ANDROID_UIAUTOMATOR and IOS_UIAUTOMATION land here and keep their own type and
            // value.
            default:
                return Selector.fromLocator(l);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }
}
