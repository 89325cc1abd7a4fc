/*
 * Guava predicate that accepts a string only when it has at least one character; a null input
 * throws NullPointerException.
 */
package com.torlelin.device;

import com.google.common.base.Predicate;

class NonEmptyStringPredicate implements Predicate<String> {
    final BaseIosDevice device;

    NonEmptyStringPredicate(BaseIosDevice device) {
        this.device = device;
    }

    @Override
    public boolean apply(String input) {
        return !input.isEmpty();
    }
}
