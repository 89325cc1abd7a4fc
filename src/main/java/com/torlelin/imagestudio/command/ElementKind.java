package com.torlelin.imagestudio.command;

/**
 * The kind of value a command parameter takes.
 */
public enum ElementKind {
	/**
	 * Names must match the kind field of catalogue parameters, which is read with valueOf.
	 */
	string, bool, integer, zone, zone_no_ocr, element
}
