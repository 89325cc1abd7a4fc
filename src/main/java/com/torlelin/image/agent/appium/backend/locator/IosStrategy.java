/*
 * Maps locators and attribute names onto the iOS native view tree, where text sits in text,
 * accessibilityLabel and placeholder, and the element type sits in class or XCElementType.
 * legacyMode and the instrumented flag choose between those two type attributes. For XPath input,
 * legacyMode also turns on step rewriting in XPathConverter, before the same name, value and
 * visible renames that mapAttribute applies.
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.Factory.newProperty;
import static com.torlelin.image.agent.appium.backend.locator.Selector.css;
import static com.torlelin.image.agent.appium.backend.locator.Selector.xpath;

class IosStrategy extends ElementStrategy implements LocatorStrategy {
    IosStrategy(AppType appType, boolean legacyMode) {
        super(appType, legacyMode);
    }

    @Override
    public Property mapAttribute(AttributeName name) {
        switch (name.name.toLowerCase()) {
            case "visible":
                return newProperty("onScreen");
            case "label":
                return newProperty("accessibilityLabel");
            case "name":
                return newProperty("text");
            case "value":
                return newProperty("placeholder");
            default:
                return newProperty(name.name);
        }
    }

    @Override
    public Property typeAttribute() {
        // Instrumented apps use class even outside legacy mode.
        return legacyMode || isInstrumented() ? classNameProp : xcElementTypeProp;
    }

    @Override
    public Selector buildSelector(Locator l) {
        String v = l.value;
        switch (l.type) {
            case ID:
                // ID checks both accessibilityLabel and placeholder, so "Email" matches an element
                // carrying it in either attribute.
                return xpath(String.format("//*[@accessibilityLabel='%s' or @placeholder='%s']", v, v));
            case ACCESSIBILITY_ID:
                return xpath(String.format("//*[@accessibilityLabel='%s']", v));
            case CLASS_NAME:
                // Outside legacy mode the class name is also tried against XCElementType.
                return legacyMode ?
                        xpath(String.format("//*[@class='%s']", v)) :
                        xpath(String.format("//*[@class='%s' or @XCElementType='%s']", v, v));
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
                // Passing false keeps class-based steps in legacy mode and applies the text,
                // placeholder and type renames.
                return xpath(XPathConverter.convertXpathFor(legacyMode, false, l.value));
            default:
                return Selector.fromLocator(l);
        }
    }

    @Override
    public BaseStrategy copy() {
        return new IosStrategy(appType, legacyMode);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
