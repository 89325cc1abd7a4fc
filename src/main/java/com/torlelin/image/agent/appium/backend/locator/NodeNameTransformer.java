/*
 * Builds two copies of the XPath, one with @nodeName matches replaced by local-name() translated
 * to upper case and one with plain local-name(). It joins them with the XPath union operator, so
 * either spelling of a node name can match.
 */
package com.torlelin.image.agent.appium.backend.locator;

import java.util.regex.Pattern;

class NodeNameTransformer implements Transformer2 {
    private final Pattern nodeNamePattern;

    {
        nodeNamePattern = Pattern.compile("(@nodeName)");
    }

    @Override
    public String transform(String xpath) {
        String fieldUpper = XPathConverter.replaceGroups(xpath, nodeNamePattern,
                group -> "translate(local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')");
        String fieldDirect = XPathConverter.replaceGroups(xpath, nodeNamePattern, group -> "local-name()");
        return fieldUpper + " | " + fieldDirect;
    }
}
