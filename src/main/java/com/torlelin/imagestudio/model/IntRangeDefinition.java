/*
 * Validates a property as an integer within an inclusive range and supplies its default. Asking
 * for a boolean default throws.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;

class IntRangeDefinition implements PropertyValidator {
    private final int minValue;
    private final int maxValue;
    private final int defaultValue;

    /**
     * Leaves the range open at the top by using Integer.MAX_VALUE as the maximum.
     */
    IntRangeDefinition(int defaultValue, int minValue) {
        this(defaultValue, minValue, Integer.MAX_VALUE);
    }

    public IntRangeDefinition(int defaultValue, int minValue, int maxValue) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Both bounds are inclusive and strict is ignored. With minimum 0 and maximum 255, "0" and
     * "255" pass while "256" fails. Null or text such as "12abc" fails parsing and counts as
     * invalid.
     */
    @Override
    public boolean isValid(String value, boolean strict) {
        try {
            int intValue = Integer.parseInt(value);
            return intValue >= minValue && intValue <= maxValue;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String getDefaultValue() {
        return Integer.toString(defaultValue);
    }

    @Override
    public int getDefaultInt() {
        return defaultValue;
    }

    /**
     * Always throws InternalException.
     */
    @Override
    public boolean getDefaultBoolean() {
        throw new InternalException(null,
                "Method getDefaultBooleanValue() is not supported in class " + getClass().getCanonicalName(),
                InternalException.OPERATION_FAILURE);
    }
}
