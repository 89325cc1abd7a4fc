/*
 * Rewrites @text matches in an XPath to text(), so the expression tests an element's text nodes
 * instead of an attribute.
 */
package com.torlelin.image.agent.appium.backend.locator;

import java.util.regex.Pattern;

class TextTransformer implements Transformer2 {
    private final Pattern textPattern;

    {
        textPattern = Pattern.compile("(@text)");
    }

    @Override
    public String transform(String xpath) {
        return XPathConverter.replaceGroups(xpath, textPattern, group -> "text()");
    }
}
