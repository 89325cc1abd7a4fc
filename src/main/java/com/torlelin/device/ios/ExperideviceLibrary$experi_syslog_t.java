/*
 * Typed JNA wrapper for an opaque native pointer used by the syslog overloads.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public class ExperideviceLibrary$experi_syslog_t extends PointerType {
    public ExperideviceLibrary$experi_syslog_t(final Pointer address) { super(address); }

    public ExperideviceLibrary$experi_syslog_t() { super(); }
}
