/*
 * Holds a locator type and value, built by ofStrategy from a strategy name. XPath values lose a
 * leading "xpath=" prefix at construction, so the strategies receive bare expressions.
 */
package com.torlelin.image.agent.appium.backend.locator;

public class Locator {

    public final LocatorType type;
    public final String value;

    private Locator(LocatorType type, String value) {
        this.type = type;
        this.value = type == LocatorType.XPATH ? removeXpathStrategy(value) : value;
    }

    private static String removeXpathStrategy(String value) {
        if (value == null) {
            return null;
        }

        int ix = value.indexOf("=");
        if (ix < 0) {
            return value;
        }

        String name = value.substring(0, ix).trim();
        if ("xpath".equalsIgnoreCase(name)) {
            return value.substring(ix + 1);
        } else {
            return value;
        }
    }

    @Override
    public String toString() {
        return type + "='" + value + "'";
    }

    /**
     * Strategy names must match exactly, including case and the leading dash of the platform ones.
     * An unknown name gives null, and a null name throws NullPointerException from the string
     * switch.
     */
    public static Locator ofStrategy(String using, String value) {
        switch (using) {
            case "name":
                return new Locator(LocatorType.NAME, value);
            case "class name":
                return new Locator(LocatorType.CLASS_NAME, value);
            case "tag name":
                return new Locator(LocatorType.TAG_NAME, value);
            case "id":
                return new Locator(LocatorType.ID, value);
            case "accessibility id":
                return new Locator(LocatorType.ACCESSIBILITY_ID, value);
            case "partial link text":
                return new Locator(LocatorType.PARTIAL_LINK_TEXT, value);
            case "link text":
                return new Locator(LocatorType.LINK_TEXT, value);
            case "xpath":
                return new Locator(LocatorType.XPATH, value);
            case "css selector":
                return new Locator(LocatorType.CSS, value);
            case "-android uiautomator":
                return new Locator(LocatorType.ANDROID_UIAUTOMATOR, value);
            case "-ios uiautomation":
                return new Locator(LocatorType.IOS_UIAUTOMATION, value);
        }
        return null;
    }

}
