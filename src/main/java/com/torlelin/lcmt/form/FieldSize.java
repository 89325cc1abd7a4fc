/*
 * Lists the relative sizes used for a field's width and height.
 */
package com.torlelin.lcmt.form;

public enum FieldSize {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE;
}
