/*
 * String.matches must match the whole candidate: regex "O.*" matches "OK", but regex "O" does not.
 */
package com.torlelin.image.agent.wp;

class RegexStringMatcher implements StringMatcher {
	final WPDeviceImpl owner;

	RegexStringMatcher(WPDeviceImpl owner) {
		this.owner = owner;
	}

	@Override
	public boolean matches(String regex, String str) {
		return str.matches(regex);
	}
}
