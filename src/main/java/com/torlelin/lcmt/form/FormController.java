/*
 * Receives field value changes and named form operations from fields and actions.
 */
package com.torlelin.lcmt.form;

public interface FormController {
    ChangeResult valueChanged(FieldAction action, FormField formField, FieldValue formValue, Object stateValue);

    void operationPerformed(String action, Object stateValue);
}
