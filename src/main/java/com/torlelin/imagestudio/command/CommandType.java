package com.torlelin.imagestudio.command;

/**
 * What a command acts on: an object of the application, or the device.
 */
public enum CommandType {
	/**
	 * Lower-case names must match the catalogue's type field, which is read with valueOf.
	 */
	object, device
}
