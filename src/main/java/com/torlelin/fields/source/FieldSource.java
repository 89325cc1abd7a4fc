/*
 * Supplies the ordered field-to-value map that a panel should show.
 */
package com.torlelin.fields.source;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;

import java.util.LinkedHashMap;

public interface FieldSource {

    LinkedHashMap<FormField, FieldValue> getFields();

}
