/*
 * Compares a target, either exact text or a regex, against a candidate string.
 */
package com.torlelin.image.agent.wp;

interface StringMatcher {
	public boolean matches(String target, String candidate);
}
