/*
 * Typed JNA wrapper for an opaque native pointer, accepted by the typed instruments overloads.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class ExperideviceLibrary$experi_instruments_t extends PointerType {
    public ExperideviceLibrary$experi_instruments_t(final Pointer address) {
        super(address);
    }

    public ExperideviceLibrary$experi_instruments_t() {
        super();
    }
}
