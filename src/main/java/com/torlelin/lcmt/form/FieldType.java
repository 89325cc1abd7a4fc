/*
 * Lists the kinds of input a form field can be.
 */
package com.torlelin.lcmt.form;

public enum FieldType {
    STRING,
    MULTI_SELECTION,
    SINGLE_SELECTION,
    NUMBER,
    PASSWORD,
    TAGS,
    ATTACHMENTS,
    CHECKBOX,
    LABEL,
    SEPERATOR;
}
