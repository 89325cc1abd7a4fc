/*
 * Kinds of per-device dialog, used as keys inside DialogRegistry's map for each serial number.
 */
package com.torlelin.imagestudio;

public enum DialogType
{
	DevcieReflection, LogView,VideoCore, VideoUi
}
