package com.torlelin.image.locator;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds one prefix to one namespace URI, so an XPath can call the functions registered under it
 * (cmd:matches).
 */
public class SingleNamespaceContext implements NamespaceContext {

	private final String prefix;
	private final String uri;

	public SingleNamespaceContext(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	@Override
	public String getNamespaceURI(String p) {
		// An unbound prefix gets XMLConstants.NULL_NS_URI, not null, as the NamespaceContext
		// contract asks.
		return prefix.equals(p) ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// Any other URI has no prefix here.
		return uri.equals(namespaceURI) ? prefix : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		// At most one prefix is ever returned.
		return uri.equals(namespaceURI) ? Collections.singletonList(prefix).iterator() : Collections.<String>emptyIterator();
	}
}
