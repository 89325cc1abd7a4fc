/*
 * Renames one XPath attribute by matching it with a regex and swapping the captured name, e.g.
 * //a[@name='x'] to //a[@text='x'].
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.XPathConverter.replaceGroups;

import java.util.regex.Pattern;

class AttributeRenamer implements Transformer2 {
    private final String newName;

    AttributeRenamer(String attribName, String newName) {
        this.newName = newName;
        // Both .* parts are greedy and the dot stops at line breaks, so each line yields one
        // match: the last @attribName on it.
        this.pattern = Pattern.compile(String.format(".*@(%s).*", attribName));
    }

    Pattern pattern = null;

    @Override
    public String transform(String input) {
        return replaceGroups(input, pattern, group -> newName);
    }
}
