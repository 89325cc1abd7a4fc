/*
 * The two actions an ImageActionRequest can carry for an image.
 */
package com.torlelin.imagestudio.model;

public enum SaveDeleteAction {Save, Delete}
