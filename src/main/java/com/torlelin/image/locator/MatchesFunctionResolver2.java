/*
 * Supplies the cmd:matches function to the XPath engine that queryElements configures.
 */
package com.torlelin.image.locator;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

class MatchesFunctionResolver2 implements XPathFunctionResolver {

    final QName functionName;
    final ElementFinder finder;

    MatchesFunctionResolver2(ElementFinder finder, QName functionName) {
        this.finder = finder;
        this.functionName = functionName;
    }

    @Override
    public XPathFunction resolveFunction(QName functionName, int arity) {
        if (functionName != null && functionName.equals(this.functionName) && arity == 2) {
            return new MatchesFunction2(this);
        }
        return null;
    }

}
