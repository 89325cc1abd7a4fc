/*
 * Gives XPath evaluation a two-argument regex test: the text of the first node in the first
 * argument must match the pattern in the second argument as a whole.
 */
package com.torlelin.image.locator;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

/** Implements the matches function with 'cmd' namespace.  */
class MatchesFunction implements XPathFunction {

	final MatchesFunctionResolver resolver;

	MatchesFunction(MatchesFunctionResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public Object evaluate(List args) {
		Object first = args.get(0);
		if (first instanceof NodeList) {
			NodeList nodes = (NodeList)first;
			// An empty node set cannot match.
			if (nodes.getLength()==0)
				return false;
			final String str = nodes.item(0).getTextContent();
			final String patt = args.get(1).toString();
			// matches() needs the whole text to fit the pattern, so "Ok" does not match "Okay".
			return Pattern.compile(patt).matcher(str).matches();
		}
		// A first argument that is not a node set, such as a plain string, yields false.
		return false;
	}

}
