/*
 * Checked exception that carries only a message; CLIENT_NOT_CONNECTED is a shared message text.
 */
package com.torlelin.device.ios.profile.devportal;

public class AccountNotAddedException extends Exception {
    public static final String CLIENT_NOT_CONNECTED = "client not connected";

    public AccountNotAddedException(String message) {super(message);}

}
