/*
 * A ChoiceDefinition limited to "true" and "false" whose default is given as a boolean and kept
 * both as text for the parent and as a flag.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;

class BooleanDefinition extends ChoiceDefinition {

    /**
     * One shared choice list for every instance.
     */
    private final static String[] booleanValues = new String[]{"true", "false"};

    private final boolean value;

    BooleanDefinition(boolean value) {
        super(booleanValues, Boolean.toString(value));
        this.value = value;
    }

    @Override
    public boolean getDefaultBoolean() {
        return value;
    }

    /**
     * Always throws InternalException, because a boolean property has no integer default.
     */
    @Override
    public int getDefaultInt() {
        throw new InternalException(null,
                "Method getDefaultIntegerValue() is not supported in class " + getClass().getCanonicalName(),
                InternalException.OPERATION_FAILURE);
    }
}
