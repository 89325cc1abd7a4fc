/*
 * Declares twenty-one enum constants with no fields or methods.
 */
package com.torlelin.image.deviceactions.analyzer;

public enum ElementProperty
{
    /**
     * Ordinals follow declaration order, so inserting a constant shifts the ordinal of every
     * constant after it.
     */
    DISPLAYED_IDENTIFICATION,
    CONSUMER,
    DEVICE,
    CHECKED,
    ORIGINAL_CONSUMER,
    SCROLLABLE_PARENTS_LIST,
    SLIDE,
    PICKED,
    COMMAND_TYPE,
    BUTTON,
    TEXT,
    KEY_TYPES,
    ORIGINAL_ACTIVITY,
    ACTIVITY,
    MANUAL_ID,
    MULTIPLIER_ROLE,
    WEB_XPATH,
    COORDINATES,
    WEB_ELEMENT,
    ACTION_KEY_ACTION,
    FOCUSED_TEXTFIELD
}
