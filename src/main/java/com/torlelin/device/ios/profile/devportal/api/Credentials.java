/*
 * Login data for an Apple ID and team; by default no .p12 password is supplied or required.
 */
package com.torlelin.device.ios.profile.devportal.api;

public interface Credentials {
    String getAppleId();

    String getPassword();

    String getTeamId();

    default String getP12Pwd() {
        return null;
    }

    default boolean isP12PwdRequired() {
        return false;
    }

}
