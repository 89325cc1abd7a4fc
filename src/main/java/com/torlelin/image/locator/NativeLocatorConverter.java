/*
 * Converts native-app locators. After the shared resolution in PropertyLocatorConverter, it tries
 * id=, class= and tag= attribute XPaths, then text= and partial_text= XPaths, and otherwise
 * returns the locator unchanged.
 */
package com.torlelin.image.locator;

import com.torlelin.image.agent.LanguageProperties;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.PlatformType;
import com.torlelin.imagestudio.model.XPathUtils;

import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableObject;

public class NativeLocatorConverter extends PropertyLocatorConverter {   

    public NativeLocatorConverter(LanguageProperties languageProperties) {
        super(languageProperties);
    }

    @Override
    public String convert(String device, String locator, boolean onScreen) {
        MutableObject<String> serverLocator = translate(locator);

        if (resolveLocator(device, serverLocator, onScreen)) {
            return serverLocator.getValue();
        }

        // id= is skipped when the app property legacy.id.identification is "true", so such
        // locators fall through to the later checks; the || chain stops at the first match.
        if (resolveNative(device, serverLocator, "id=", ()->!"true".equalsIgnoreCase(AppConfiguration.getInstance().getProperty("legacy.id.identification")), onScreen)
                || resolveNative(device, serverLocator, "class=", null, onScreen)
                 || resolveNative(device, serverLocator, "tag=", null, onScreen)) {
            return serverLocator.getValue();
        }

        if (resolveIfMatch(PlatformType.NATIVE, device, serverLocator, "text=")) {
            // The match test uses the translated locator, but the XPath is built from the original
            // locator string.
            return textXpath(locator, onScreen);
        }

        if (resolveIfMatch(PlatformType.NATIVE, device, serverLocator, "partial_text=")) {
            return partialTextXpath(locator, onScreen);
        }
        return locator;
    }

    private String partialTextXpath(String locator, boolean onScreen) {
        String partial = locator.substring("partial_text=".length());
        String expr = XPathUtils.generateConcatForXPath(partial);
        // The 13-character prefix is cut off, so "partial_text=Save" yields Save; onScreen adds
        // the not-hidden and onScreen='true' tests before the closing bracket.
        String condition = onScreen?" and (@hidden='false' or not(@hidden)) and @onScreen='true']" : "]"; 
        return "xpath=//*[contains(@text," + expr + ")" + condition;
    }

    private String textXpath(String locator, boolean onScreen) {
        String t = locator.substring("text=".length());
        String expr = XPathUtils.generateConcatForXPath(t);
        String cond = onScreen?" and (@hidden='false' or not(@hidden)) and @onScreen='true']" : "]";
        return "xpath=//*[@text=" + expr + cond;
    }

    /**
     * Wrapper limited to native devices; a null condition means the attribute always applies.
     */
    private boolean resolveNative(String device, MutableObject<String> serverLocator, String attrName, Supplier<Boolean> condition, boolean onScreen) {
        return resolveIf(PlatformType.NATIVE, device, serverLocator, attrName, condition, onScreen);
    }
}
