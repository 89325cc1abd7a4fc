/*
 * Lets callers set an application security mode by a type string.
 */
package com.torlelin.device;

public interface SecurityModeSettable {
    void setSecurityMode(String securityType);
}
