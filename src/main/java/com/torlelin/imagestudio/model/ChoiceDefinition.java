/*
 * Validates a property against a fixed list of allowed strings and supplies its default as text,
 * int or boolean.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.StringHelper;

class ChoiceDefinition implements PropertyValidator {
    protected final String[] values;
    protected final String defaultValue;

    ChoiceDefinition(String[] values, String defaultValue) {
        // A null list becomes an empty array, so matchesOneOf is never given null.
        this.values = values == null ? new String[0] : values;
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isValid(String value, boolean strict) {
        // The strict flag is passed through to StringHelper.matchesOneOf.
        return (StringHelper.matchesOneOf(value, strict, values));
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Parses the default text, with 0 as the fallback given to StringHelper. A null default throws
     * InternalException.
     */
    @Override
    public int getDefaultInt() {
        if (defaultValue != null) {
            return StringHelper.parseInt(defaultValue, 0);
        }

        throw new InternalException(null,
                "Method getDefaultIntegerValue() is not supported for null", InternalException.OPERATION_FAILURE);
    }

    /**
     * Parses the default text, with false as the fallback given to StringHelper. A null default
     * throws InternalException.
     */
    @Override
    public boolean getDefaultBoolean() {
        if (defaultValue != null) {
            return StringHelper.parseBoolean(defaultValue, false);
        }

        throw new InternalException(null,
                "Method getDefaultBooleanValue() is not supported for null", InternalException.OPERATION_FAILURE);
    }


}
