/*
 * Names one property to copy and whether its value is kept.
 */
package com.torlelin.image.locator;

public class PropertyKey {
    
    public final String _name;
    public final boolean keepValue;
    public PropertyKey(String _name, boolean keepValue) {
        super();
        this._name = _name;
        this.keepValue = keepValue;
    }
}
