/*
 * Kinds of certificate failure passed to AccountResolver.resolveAccount.
 */
package com.torlelin.device.ios.profile.devportal.api;

public enum CertError {
    EXPIRATION, NO_PRIVATE_KEY, PERMISSION, UNKNOWN;
}
