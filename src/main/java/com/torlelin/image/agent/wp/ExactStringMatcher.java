/*
 * Matches only identical strings, case-sensitively: "OK" matches "OK" but not "ok".
 */
package com.torlelin.image.agent.wp;

class ExactStringMatcher implements StringMatcher {
	final WPDeviceImpl owner;

	ExactStringMatcher(WPDeviceImpl owner) {
		this.owner = owner;
	}

	@Override
	public boolean matches(String match, String str) {
		return match.equals(str);
	}
}
