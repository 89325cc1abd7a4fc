/*
 * Describes one form input and forwards its value changes to a shared form controller. The static
 * factories pick the field type and fixed or default sizes, check the required arguments, and call
 * a private constructor that only stores them. Two fields are equal when they share an id and
 * type, and that equality is what keys them in maps of field values.
 */
package com.torlelin.lcmt.form;

import java.net.URI;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FormField implements FieldHandler, ChangeHandler {

    private final FormController controller;

    public final String fieldName;
    public final Object fieldId;
    public final FieldType type;
    public final boolean isRequired;
    public final Vector<ListItem> options;
    public final String pattern;
    public final double[] weights;
    public final String defaultValue;
    public final String hint;
    public final URI uri;
    public final FieldSize height;
    public final FieldSize width;
    public final boolean isEnabled;

    /**
     * Returns the object unchanged so it can be used inline in constructor arguments; on null it
     * throws IllegalArgumentException naming the argument.
     */
    public static <T> T requireNonNull(String message, T obj) {
        if (obj == null)
            throw new IllegalArgumentException("Null value is not supported for: " + message);
        return obj;
    }

    public static FormField textField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId, boolean isRequired, String pattern, String defaultValue, String hint, URI uri, boolean isEnabled) {
        // Passes null sizes so that sizedTextField applies its defaults of MEDIUM width and SMALL
        // height.
        return sizedTextField(controller, fieldName, fieldId, isRequired, defaultValue, pattern, hint, uri, null, null, isEnabled);
    }

    public static FormField sizedTextField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId, boolean isRequired, String defaultValue, String pattern, String hint, URI uri, FieldSize width, FieldSize height, boolean isEnabled) {
        // Null sizes fall back to defaults here, so the size checks in the constructor call that
        // follows cannot fail.
        if (width == null)
            width = FieldSize.MEDIUM;
        if (height == null)
            height = FieldSize.SMALL;

        // Unlike selectionField, this path does not null-check the controller.
        return new FormField(controller, requireNonNull("fieldName", fieldName), requireNonNull("fieldID", fieldId), FieldType.STRING, isRequired, null, pattern, null, defaultValue, hint, uri, requireNonNull("fieldHeight", height), requireNonNull("fieldWidth", width), isEnabled);
    }

    public static FormField passwordField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId, boolean isRequired, String defaultValue, String pattern, String hint, URI uri, boolean isEnabled) {
        // Password fields get a fixed SMALL height and MEDIUM width; the constructor takes height
        // before width.
        return new FormField(controller, requireNonNull("fieldName", fieldName), requireNonNull("fieldID", fieldId), FieldType.PASSWORD, isRequired, null, pattern, null, defaultValue, hint, uri, FieldSize.SMALL, FieldSize.MEDIUM, isEnabled);
    }

    public static FormField sizedPasswordField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId, boolean isRequired, String defaultValue, String pattern, String hint, URI uri, FieldSize width, boolean isEnabled) {
        // The given width is stored without a null check or default, unlike sizedTextField.
        return new FormField(controller, requireNonNull("fieldName", fieldName), requireNonNull("fieldID", fieldId), FieldType.PASSWORD, isRequired, null, pattern, null, defaultValue, hint, uri, FieldSize.SMALL, width, isEnabled);
    }


    public static FormField tagsField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId, boolean isRequired, String defaultValue, String pattern, String hint, URI uri, boolean isEnabled) {
        FieldSize width = FieldSize.LARGE;
        FieldSize height = FieldSize.SMALL;
        // Tags use a wide single-row layout; their value is read from the string part of a
        // FieldValue.
        return new FormField(controller, requireNonNull("fieldName", fieldName), requireNonNull("fieldID", fieldId), FieldType.TAGS, isRequired, null, pattern, null, defaultValue, hint, uri, height, width, isEnabled);
    }

    public static FormField attachmentsField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId, boolean isRequired, String defaultValue, String hint, boolean isEnabled) {
        // Attachments take no pattern or link, and their value is the file set of a FieldValue.
        return new FormField(controller, requireNonNull("fieldName", fieldName), requireNonNull("fieldID", fieldId), FieldType.ATTACHMENTS, isRequired, null, null, null, defaultValue, hint, null, FieldSize.SMALL, FieldSize.LARGE, isEnabled);
    }

    public static FormField checkboxField(@Nonnull FormController controller, @Nonnull Object fieldId, String defaultValue, String label, boolean required, boolean isEnabled) {
        // The label is stored as fieldName without a null check, and the hint is set to an empty
        // string.
        return new FormField(controller, label, requireNonNull("fieldID", fieldId), FieldType.CHECKBOX, required, null, null, null, defaultValue, "", null, FieldSize.SMALL, FieldSize.LARGE, isEnabled);
    }

    public static FormField checkboxFieldWithSubtitle(@Nonnull FormController controller, @Nonnull Object fieldId, String defaultValue, String label, String subtitle, boolean required, boolean isEnabled) {
        // Same as checkboxField, except that the subtitle is stored in hint.
        return new FormField(controller, label, requireNonNull("fieldID", fieldId), FieldType.CHECKBOX, required, null, null, null, defaultValue, subtitle, null, FieldSize.SMALL, FieldSize.LARGE, isEnabled);
    }
    
    public static FormField selectionField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId,
                                           boolean required, String hint, boolean multi, @Nonnull Vector<ListItem> options, URI uri, boolean isEnabled) {
        // Arguments are evaluated left to right, so null options raise IllegalArgumentException
        // before options.size() runs. More than five options make the height LARGE: six options
        // give LARGE, five give SMALL.
        return new FormField(
                requireNonNull("controller", controller),
                requireNonNull("fieldName", fieldName),
                requireNonNull("fieldID", fieldId),
                multi ? FieldType.MULTI_SELECTION : FieldType.SINGLE_SELECTION,
                required,
                requireNonNull("options", options),
                null,
                null,
                null,
                hint,
                uri,
                options.size() > 5 ? FieldSize.LARGE : FieldSize.SMALL,
                FieldSize.MEDIUM,
                isEnabled);
    }

    /**
     * Stores every argument as given; null checks and size defaults happen only in the factories.
     */
    private FormField(@Nonnull FormController controller, @Nonnull String fieldName, @Nonnull Object fieldId,
                      @Nonnull FieldType type, boolean isRequired, @Nullable Vector<ListItem> options, @Nullable String pattern,
                      @Nullable double[] weights, @Nullable String defaultValue, @Nullable String hint, @Nullable URI uri,
                      @Nonnull FieldSize height, @Nonnull FieldSize width, boolean isEnabled) {
        this.controller = controller;
        this.fieldName = fieldName;
        this.fieldId = fieldId;
        this.type = type;
        this.isRequired = isRequired;
        this.options = options;
        this.pattern = pattern;
        this.weights = weights;
        this.defaultValue = defaultValue;
        this.hint = hint;
        this.uri = uri;
        this.height = height;
        this.width = width;
        this.isEnabled = isEnabled;
    }
    
    public static FormField separator() {
    	// Each separator gets a fresh Object as its id, so no two separators are equal; it also
    	// has no controller.
    	return new FormField(null,"",new Object(), FieldType.SEPERATOR,false,null,null,null,null,null,null,FieldSize.MEDIUM,FieldSize.MEDIUM,true);
    }

    @Override
    public ChangeResult valueChanged(FieldAction action, FieldValue value, Object state) {
        // Adds this field as the source, so one controller can serve many fields.
        return controller.valueChanged(action, this, value, state);
    }

    @Override
    public String toString() {
        return fieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FormField formField = (FormField) o;

        // Only id and type are compared, so two fields with the same id and type replace each
        // other as map keys even if their labels or options differ.
        return fieldId.equals(formField.fieldId) && type == formField.type;
    }

    @Override
    public int hashCode() {
        // Combines the same two values that equals compares, so equal fields hash alike.
        int result = fieldId.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
