/*
 * Base class for named elements: static rules that decide whether a name is allowed, and matching
 * of the element's name against a text or regex pattern.
 */
package com.torlelin.image;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public abstract class NamedElement implements PatternMatcher {
	protected String name;
	protected static final ArrayList<String> reservedWords = new ReservedWordList();

	private static Hashtable<String,Boolean> reservedNames = new Hashtable<String, Boolean>();
	
	public static void reserveName(String name) {
		if (name==null)
			return;
		
		reservedNames.put(name, Boolean.TRUE);
	}
	
	public static boolean isReserved(String name) {
		if (name==null || name.isEmpty())
			return false;
		
		return reservedNames.containsKey(name);
	}
	
	/**
	 * A name passes when it is non-empty, toIdentifier leaves it unchanged (only Java identifier
	 * characters other than '$', plus spaces), and its lowercase form is not a reserved word; any
	 * name registered through reserveName passes regardless.
	 */
	public static boolean isValidName(String name) {
		return (name != null && !name.isEmpty() && name.equals(toIdentifier(name))
				&& !reservedWords.contains(name.toLowerCase())) || (name!=null && reservedNames.containsKey(name));
	}

	public static String toIdentifier(String value) {
		return replaceInvalidChars(value, "_");
	}

	public static String replaceInvalidChars(String value, String def) {
		// Null and empty input give null, so toIdentifier(null) is null.
		if (value == null || value.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (!Character.isJavaIdentifierPart(c) && c != ' ') {
				sb.append(def);
			}
			if (c == '$')
				sb.append("_");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Regex mode either requires the whole name to match or finds the pattern anywhere; plain mode
	 * uses equals or contains. A null name or pattern never matches.
	 */
	public boolean matches(String pattern, boolean useRegEx, boolean entireString) {
		if (name == null || pattern == null) {
			return false;
		}
		if (useRegEx) {
			return entireString ? Pattern.matches(pattern, name) : Pattern.compile(pattern).matcher(name).find();
		}
		return entireString ? name.equals(pattern) : name.contains(pattern);
	}

}
