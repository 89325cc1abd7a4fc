package com.torlelin.device.ios.profile.devportal.api;

/**
 * Ways a certificate error can be resolved.
 */
public enum ResolveAction {
    /***
     * Use a manually supplied P12 file.
     */
    P12,

    /***
     * Revoke the existing certificate.
     */
    REVOKE,

    /***
     * Cancel.
     */
    CANCEL,
    /**
     * create a new one.
     */
    CREATE_NEW;
}
