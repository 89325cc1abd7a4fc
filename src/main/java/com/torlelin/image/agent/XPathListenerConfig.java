/*
 * Mutable holder of a type string and an XPath string, both null initially.
 */
package com.torlelin.image.agent;

class XPathListenerConfig {
	public String type = null;
	public String xpath = null;
}
