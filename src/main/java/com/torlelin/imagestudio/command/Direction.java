package com.torlelin.imagestudio.command;

/**
 * Direction argument of the swipe commands: up, down, left, right, or inside (the element itself).
 */
public enum Direction {
	/**
	 * parse matches these names ignoring case, so renaming a constant changes the text scripts may
	 * use.
	 */
	Up, Down, Left, Right, Inside;

	/**
	 * Case is ignored and surrounding blanks are dropped; any other value throws
	 * IllegalArgumentException.
	 */
	public static Direction parse(String value) {
		if (value != null) {
			for (Direction d : values()) {
				if (d.name().equalsIgnoreCase(value.trim())) {
					return d;
				}
			}
		}
		// A null value skips the loop and lands here.
		throw new IllegalArgumentException("Unknown direction: " + value);
	}
}
