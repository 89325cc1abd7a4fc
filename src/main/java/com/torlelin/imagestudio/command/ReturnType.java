package com.torlelin.imagestudio.command;

/**
 * The kind of value a command returns under its return key.
 */
public enum ReturnType {
	/**
	 * Names must match the catalogue's return type field, which is read with valueOf.
	 */
	VOID, STRING, BOOLEAN, INTEGER
}
