/*
 * Adds a validity check with a strict flag to the default getters.
 */
package com.torlelin.imagestudio.model;

interface PropertyValidator extends PropertyDefault {

    boolean isValid(String value, boolean strict);
}
