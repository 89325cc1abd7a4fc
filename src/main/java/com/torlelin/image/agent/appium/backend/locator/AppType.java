/*
 * Names the three application contexts a strategy can target. Each has a primary name, a kind that
 * both native variants share, and a list of alias strings. fromAlias resolves free text, such as a
 * context name, to the first constant whose aliases contain it.
 */
package com.torlelin.image.agent.appium.backend.locator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public enum AppType {
    NATIVE_NON_INSTRUMENTED("NATIVE_APP", "NATIVE", Arrays.asList("NATIVE_APP", "NATIVE", "NATIVE_APP_NON_INSTRUMENTED")),
    NATIVE_INSTRUMENTED("NATIVE_APP_INSTRUMENTED", "NATIVE", Arrays.asList("NATIVE_APP_INSTRUMENTED")),
    WEB("WEBVIEW_1", "WEB", Arrays.asList("WEBVIEW_1", "WEB", "CHROMIUM"));


    public final String appName;
    public final String kind;
    private final List<String> aliases;

    AppType(String appName, String kind, List<String> aliases) {
        this.appName = appName;
        this.kind = kind;
        this.aliases = aliases;
    }

    /**
     * Null or blank text never matches; other text is upper-cased and trimmed first, so "
     * native_app " finds NATIVE_NON_INSTRUMENTED.
     */
    public boolean matchesAlias(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        return aliases.contains(text.toUpperCase().trim());
    }

    public static Optional<AppType> fromAlias(String name) {
        return Arrays.stream(AppType.values())
                .filter(t -> t.matchesAlias(name))
                .findFirst();
    }
}
