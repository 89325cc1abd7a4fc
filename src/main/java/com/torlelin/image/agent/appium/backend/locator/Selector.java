/*
 * Final query produced by a strategy: a value plus a prefix name, which is "css" for CSS and
 * "xpath" for every other type. selectorText renders it as name=value.
 */
package com.torlelin.image.agent.appium.backend.locator;

import java.util.Objects;

public class Selector {

    private final LocatorType type;
    public final String name;
    public final String value;

    private Selector(LocatorType type, String value) {
        this.type = type;
        this.value = value;
        // Types passed through fromLocator, such as ANDROID_UIAUTOMATOR, therefore also get the
        // xpath prefix.
        this.name = type == LocatorType.CSS ? "css" : "xpath";
    }

    public String selectorText() {
        return name + "=" + value;
    }

    static Selector xpath(String value) {
        return new Selector(LocatorType.XPATH, value);
    }

    static Selector css(String value) {
        return new Selector(LocatorType.CSS, value);
    }

    static Selector fromLocator(Locator value) {
        return new Selector(value.type, value.value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Selector selector = (Selector) o;
        // Equality compares only the rendered text, so the stored type is ignored.
        return Objects.equals(selectorText(), selector.selectorText());
    }
}
