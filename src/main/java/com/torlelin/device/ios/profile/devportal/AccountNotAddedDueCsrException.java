/*
 * Exception for an account that could not be added; it also carries the AccountCertificate
 * involved so a handler can inspect it.
 */
package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.accounts.model.AccountCertificate;

public class AccountNotAddedDueCsrException extends AccountNotAddedException {
    private final AccountCertificate certInfo;

    public AccountNotAddedDueCsrException(String message, AccountCertificate certInfo) {
        super(message);
        this.certInfo = certInfo;
    }

    public AccountCertificate getCertInfo() {
        return certInfo;
    }
}
