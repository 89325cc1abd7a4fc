/*
 * Marks a change handler that belongs to a single form field.
 */
package com.torlelin.lcmt.form;

public interface FieldHandler extends ChangeHandler {
}
