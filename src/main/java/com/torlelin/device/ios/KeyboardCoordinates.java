package com.torlelin.device.ios;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Where the keys of the system's on-screen English keyboard are, for a screen size: the keyboard
 * fills the bottom of the screen (0.38 of the height upright, half of it sideways) in four rows,
 * the letter rows "qwertyuiop", "asdfghjkl" and "zxcvbnm" centred, and the space bar in the middle
 * of the last row.
 */
public class KeyboardCoordinates {
	private static final KeyboardCoordinates instance = new KeyboardCoordinates();
	private static final String[] ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};

	public static KeyboardCoordinates getInstance() {
		return instance;
	}

	/** The centre of the key that types c; throws for a language, platform or character it has no key for. */
	public Point coordinatesFor(String language, Dimension screen, String platform, char c, boolean portrait) {
		if (!"ios".equalsIgnoreCase(platform) || language == null || !language.toLowerCase().startsWith("en")) {
			throw new IllegalArgumentException("No keyboard layout for " + platform + "/" + language);
		}
		// Example: 1000 high upright gives a 380 high keyboard, top at 620, rows 95 high; 750 wide
		// gives keys 75 wide.
		double keyboardHeight = screen.height * (portrait ? 0.38 : 0.5);
		double top = screen.height - keyboardHeight;
		double rowHeight = keyboardHeight / 4;
		double keyWidth = screen.width / 10.0;
		if (c == ' ') {
			// Space is centred in the fourth row: 620 + 3.5 * 95 = 952.5, truncated to 952.
			return new Point(screen.width / 2, (int) (top + 3.5 * rowHeight));
		}
		// Upper case maps to the same key; digits and symbols fall through to the exception.
		char key = Character.toLowerCase(c);
		for (int row = 0; row < ROWS.length; row++) {
			int column = ROWS[row].indexOf(key);
			if (column >= 0) {
				// Shorter rows are centred: "zxcvbnm" with 75-wide keys is 525 wide, so left is
				// 112.5.
				double left = (screen.width - ROWS[row].length() * keyWidth) / 2;
				return new Point((int) (left + (column + 0.5) * keyWidth), (int) (top + (row + 0.5) * rowHeight));
			}
		}
		throw new IllegalArgumentException("No key for '" + c + "' on the " + language + " keyboard");
	}
}
