/*
 * Typed JNA wrapper for an opaque native pointer, accepted by the typed webinspector overloads.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class ExperideviceLibrary$experi_webinspector_t extends PointerType {
    public ExperideviceLibrary$experi_webinspector_t(final Pointer address) {
        super(address);
    }

    public ExperideviceLibrary$experi_webinspector_t() {
        super();
    }
}
