/*
 * Names the special keys a recording can hold, each with its brace-wrapped text token; getKeyText
 * returns that token, for example "{ENTER}" for ENTER.
 */
package com.torlelin.recorder;

public enum SpecialKey {
	ESC("{ESC}"), POWER("{Power}"), BKSP("{BKSP}"), PORTRAIT("{Portrait}"), LANDSCAPE(
			"{Landscape}"), ORIENTATION("{changeorientation}"), HOME("{HOME}"), CLOSEKEYBOARD(
			"{CloseKeyboard}"), MENUE("{F2}"), ENTER("{ENTER}"), WEB_BACK(
			"{WEBBACK}"), RECENT_APPS("{RECENTAPPS}");

	private String keyText = null;

	private SpecialKey(String keyText) {
		this.keyText = keyText;
	}

	public String getKeyText() {
		return keyText;
	}
}
