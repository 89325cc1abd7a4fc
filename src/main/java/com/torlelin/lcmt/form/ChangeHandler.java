/*
 * Declares the callback a form element uses to report a value change.
 */
package com.torlelin.lcmt.form;

public interface ChangeHandler {
    ChangeResult valueChanged(FieldAction action, FieldValue formValue, Object stateValue);
}
