package com.torlelin.imagestudio.model;

/**
 * Zone choice that accepts every value.
 */
class AlwaysValidZone extends ChoiceDefinition {
    /**
     * No parent choice is given to the superclass.
     */
    AlwaysValidZone(String zoneName) {
        super(null, zoneName);
    }

    @Override
    public boolean isValid(String value, boolean reportErrors) {
        return true;
    }

}
