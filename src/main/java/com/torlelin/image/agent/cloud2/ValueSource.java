/*
 * Supplies a primary and a secondary value, both as untyped Objects.
 */
package com.torlelin.image.agent.cloud2;

public interface ValueSource {
    Object getPrimaryValue();
    Object getSecondaryValue();
}
