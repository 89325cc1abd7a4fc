/*
 * Contract for testing an object's name against a pattern, as plain text or regex.
 */
package com.torlelin.image;

public interface PatternMatcher  {
	public boolean matches(String pattern,boolean useRegEx,boolean entireString);
}
