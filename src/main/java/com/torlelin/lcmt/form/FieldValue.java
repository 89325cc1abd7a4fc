/*
 * Holds one immutable value a form field can carry: a file set, a set of selected keys, a string
 * or a boolean. Each static factory fills at most one of these and leaves both sets empty rather
 * than null. getValue then picks the part that matches a field type.
 */
package com.torlelin.lcmt.form;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FieldValue {
    public final Set<File> files;
    public final Set<Object> selectedKeys;
    public final String string;
    public final Boolean boolValue; 

    /**
     * Null sets become empty unmodifiable sets, so callers can iterate files and selectedKeys
     * without null checks.
     */
    private FieldValue(File[] files, Set<Object> selectedKeys, String string, Boolean boolValue) {
    	this.boolValue = boolValue == null ? boolValue : new Boolean(boolValue.booleanValue());
        
    	// The array is copied into a HashSet, so duplicate files collapse and order is lost.
    	if (files != null)
            this.files = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(files)));
        else
            this.files = Collections.emptySet();

        // The set is wrapped, not copied; every factory here passes a set it has just built.
        if (selectedKeys != null)
            this.selectedKeys = Collections.unmodifiableSet(selectedKeys);
        else
            this.selectedKeys = Collections.emptySet();

        this.string = string;
        
    }

    public static FieldValue empty() {
        return new FieldValue(null, null, null,null);
    }

    public static FieldValue of(Object key) {
        Set<Object> keys = new HashSet<>();
        // A null key gives a one-element set containing null.
        keys.add(key);
        return new FieldValue(null, keys,null, null);
    }


    public static FieldValue ofAll(Object... keys) {
        HashSet<Object> keysSet = new HashSet<>();
        Collections.addAll(keysSet, keys);
        return new FieldValue(null, keysSet, null,null);
    }

    public static FieldValue ofCollection(Collection selectedValues) {
        // A null collection throws NullPointerException while the HashSet is being built.
        HashSet set = new HashSet(selectedValues);
        return new FieldValue(null, set, null,null);
    }

    public static FieldValue ofString(String string) {
        return new FieldValue(null, null, string,null);
    }

    public static FieldValue ofFiles(File... files) {
        return new FieldValue(files, null, null,null);
    }

    public static FieldValue ofFileCollection(Collection<File> files) {
        return new FieldValue(files.toArray(new File[0]), null, null,null);
    }

    public Object getValue(FieldType fieldType) {
        switch (fieldType) {
            case STRING:
            case TAGS:
                return string;
            case MULTI_SELECTION:
                return selectedKeys;
            case SINGLE_SELECTION:
                // A HashSet has no order, so with several keys this returns whichever key the
                // iterator yields first.
                return selectedKeys.isEmpty() ? null : selectedKeys.iterator().next();
            case NUMBER:
                return string;
            case PASSWORD:
                return string;
            case ATTACHMENTS:
                return files;
            case CHECKBOX:
            	return boolValue;
        }
        // LABEL and SEPERATOR have no case and yield null.
        return null;
    }

    @Override
    public String toString() {
        return "string = " + string + ", files = " + files + ", keys = " + selectedKeys + ", bool = " + boolValue;
    }

	public static FieldValue ofBoolean(boolean checked) {
		return new FieldValue(null,null,null,checked);
	}
}
