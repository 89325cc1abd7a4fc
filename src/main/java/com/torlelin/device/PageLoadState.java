/*
 * Page load stages whose toString gives the DOM's document.readyState spelling.
 */
package com.torlelin.device;

public enum PageLoadState {
	LOADING("loading"), INTERACTIVE("interactive"), COMPLETE("complete");

	private String name;

	PageLoadState(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
