/*
 * Enumerates mock authentication outcomes, each with a fixed integer code: positive codes for full
 * GUI and success, zero to stop the mock, and negative codes for the error kinds.
 */
package com.torlelin.mock.auth;

/**
 * Represents possible mock authentication responses
 */
public enum MockAuthenticationResponse {
    MockFullGUI(2),
    Success(1),
    StopMock(0),
    AuthenticationFailedError(-1),
    UserCancelError(-2),
    UserFallbackError(-3),
    SystemCancelError(-4),
    PasscodeNotSetError(-5),
    TouchIDNotAvailableError(-6),
    TouchIDNotEnrolledError(-7),
    TouchIDLockoutError(-8),
    AppCancelError(-9),
    InvalidContextError(-10);

    public final int code;

    private MockAuthenticationResponse(int code) {
        this.code = code;
    }
}
