/*
 * Unchecked exception that can carry a listener configuration in a public field.
 */
package com.torlelin.image.agent;

class XPathListenerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XPathListenerConfig listener = null;
}
