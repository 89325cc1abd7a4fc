/*
 * Callback contract for receiving a form's spec, field positions and changed values.
 */
package com.torlelin.lcmt.formevents;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;

import java.util.LinkedHashMap;

public interface FormEventListener {
	public void setFormSpec(Object formSpec);
	
	public void onFieldIndex(String id, int level);
	
	public void onValuesChanged(LinkedHashMap<FormField, FieldValue> valuesMap);
	
    /**
     * Hands the map straight to onValuesChanged unless an implementation overrides this.
     */
    public default void notifyValuesChanged(LinkedHashMap<FormField, FieldValue> valuesMap) {
    	onValuesChanged(valuesMap); 
    }
}
