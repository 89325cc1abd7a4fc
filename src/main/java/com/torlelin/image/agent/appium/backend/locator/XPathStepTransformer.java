/*
 * Rewrites element-name steps of an XPath into attribute predicates: an exact class match in
 * native mode, or a case-insensitive nodeName match in node mode. The . and .. steps are left
 * alone, and transform runs an inner-step pass, then a last-step pass.
 */
package com.torlelin.image.agent.appium.backend.locator;

import static com.torlelin.image.agent.appium.backend.locator.XPathConverter.replaceGroups;

import java.util.regex.Pattern;

class XPathStepTransformer implements Transformer2 {

    private final String attributeName;
    private final boolean nodeMode;

    XPathStepTransformer(boolean nodeMode) {
        this.nodeMode = nodeMode;
        this.attributeName = this.nodeMode ? "nodeName" : "class";
    }

    private String toStep(String group) {
        if (nodeMode) {
            if (!("..".equals(group) || ".".equals(group))) {
                return String.format("*[cmd:matches(@%s,'(?i)%s')]", this.attributeName, group);
            } else {
                return group;
            }
        } else {
            if ("..".equals(group) || ".".equals(group)) {
                return group;
            }
            return "*[@" + this.attributeName + "='" + group + "']";
        }
    }

    @Override
    public String transform(String input) {
        // Element names of inner steps, then the element name of the last step
        Pattern mid = Pattern.compile("\\/+([^\\/*]+?)[\\[\\/]{1}");
        Pattern tail = Pattern.compile("\\/([^\\/'*\"]*?)$");
        String mid_replaced = replaceGroups(input, mid, this::toStep);
        return replaceGroups(mid_replaced, tail, this::toStep);
    }
}
