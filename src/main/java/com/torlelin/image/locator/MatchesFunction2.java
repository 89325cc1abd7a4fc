/*
 * Implements the two-argument cmd:matches XPath function used in ElementFinder queries.
 */
package com.torlelin.image.locator;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

class MatchesFunction2 implements XPathFunction {

    final MatchesFunctionResolver2 resolver;

    MatchesFunction2(MatchesFunctionResolver2 resolver) {
        this.resolver = resolver;
    }

    /**
     * Tests the text of the first node in the first argument against the second argument as a
     * regex over the whole text, so Log.* matches Login but og does not. An empty or non-node-set
     * first argument gives false.
     */
    @Override
    public Object evaluate(List args) {
        Object ref = args.get(0);
        if (ref instanceof NodeList) {
            NodeList nl = (NodeList) ref;
            if (nl.getLength() == 0) {
                return false;
            }
            String text = nl.item(0).getTextContent();
            Pattern pattern = Pattern.compile(args.get(1).toString());
            Matcher matcher = pattern.matcher(text);
            return matcher.matches();
        } else {
            return false;
        }
    }

}
