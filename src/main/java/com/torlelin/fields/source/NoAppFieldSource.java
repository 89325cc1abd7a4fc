/*
 * Offers no fields: it returns null rather than an empty map, and FieldsPanel shows null as a
 * disabled panel.
 */
package com.torlelin.fields.source;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;

import java.util.LinkedHashMap;

public class NoAppFieldSource implements FieldSource {
    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        return null;
    }
}
