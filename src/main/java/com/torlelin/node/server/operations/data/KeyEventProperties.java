/*
 * Command payload of type KEY naming one key, with the special and instrumented flags both false
 * by default. The brace-wrapped constants are named key strings that a caller can pass as keyName,
 * and every setter returns this for chaining.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class KeyEventProperties extends Command {

	/**
	 * Each value is the exact string, including its braces and its casing, which varies from one
	 * constant to the next; for example MENU is "{F2}" and VOLUME_UP is "{volume_up}".
	 */
	public static final String ESC = "{ESC}";
	public static final String POWER = "{Power}";
	public static final String PORTRAIT = "{Portrait}";
	public static final String LANDSCAPE = "{Landscape}";
	public static final String CHANGE_ORIENTATION = "{changeorientation}";
	public static final String HOME = "{HOME}";
	public static final String CLOSE_KBD = "{CloseKeyboard}";
	public static final String MENU = "{F2}";
	public static final String ENTER = "{ENTER}";
	public static final String WEBBACK = "{WEBBACK}";
	public static final String RECENTAPPS = "{RECENTAPPS}";
	public static final String UNLOCK = "{UNLOCK}";
	public static final String VOLUME_UP = "{volume_up}";
	public static final String VOLUME_DOWN = "{volume_down}";
	public static final String BACKSPACE = "{bksp}";

	public static final String TYPE = "KEY";

	private String keyName;
	private boolean special;
	private boolean instrumented = false;

	public KeyEventProperties() {
		super(TYPE);
	}

	public boolean isSpecial() {
		return special;
	}

	public KeyEventProperties setSpecial(boolean special) {
		this.special = special;
		return this;
	}

	public String getKeyName() {
		return keyName;
	}

	public KeyEventProperties setKeyName(String keyName) {
		this.keyName = keyName;
		return this;
	}

	public boolean isInstrumented() {
		return instrumented;
	}

	public KeyEventProperties setInstrumented(boolean instrumented) {
		this.instrumented = instrumented;
		return this;
	}
}
