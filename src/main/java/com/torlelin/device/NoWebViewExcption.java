/*
 * Wraps the cause of failing to identify a WebView, filed under element identification.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

public class NoWebViewExcption extends InternalException {

	private static final long serialVersionUID = 3337006636702640936L;

	public NoWebViewExcption(Throwable reason) {
		super(reason, "WebView wasn't identify" , ELEMENT_IDENTIFICATION);
	}
}
