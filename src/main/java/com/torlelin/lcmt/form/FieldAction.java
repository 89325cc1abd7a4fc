/*
 * Lists the kinds of edit a field change can report.
 */
package com.torlelin.lcmt.form;

public enum FieldAction {
    ADD,
    REMOVE,
    COMPLETE,
    SET
}
