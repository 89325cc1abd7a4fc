/*
 * Callback that stores one string field into a LogEntryBuilder and returns the builder.
 */
package com.torlelin.device.ios;

interface FieldSetter {
	com.torlelin.imagestudio.LogEntryBuilder set(String value);
 }
