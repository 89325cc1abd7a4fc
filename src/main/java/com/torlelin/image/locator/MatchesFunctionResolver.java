/*
 * Lets XPath expressions call the matches function: only the configured qualified name with
 * exactly two arguments resolves to a new MatchesFunction, and any other name or arity gets null.
 */
package com.torlelin.image.locator;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

class MatchesFunctionResolver implements XPathFunctionResolver {
	final QName name;
	final XPathFinder finder;
	 
	MatchesFunctionResolver(XPathFinder finder, QName name) {
		this.finder = finder;
		this.name = name;
	}

	@Override
	public XPathFunction resolveFunction(QName functionName, int arity) {
		if (functionName != null && functionName.equals(name) && arity==2) {
			return new MatchesFunction(this);
		}
		return null;
	}
}
