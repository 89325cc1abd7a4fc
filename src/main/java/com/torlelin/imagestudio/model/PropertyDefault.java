/*
 * Three forms of a property's default: text, int and boolean.
 */
package com.torlelin.imagestudio.model;

interface PropertyDefault {
    public String getDefaultValue();

    public int getDefaultInt();

    boolean getDefaultBoolean();
}
