/*
 * Callback interface through which an account flow asks how to handle a certificate error, which
 * password to use, whether an account may be added, and which credentials to use. Every method has
 * a default, so an implementation overrides only what it needs. By default a new certificate is
 * created, no password or credentials are offered, and adding is allowed.
 */
package com.torlelin.device.ios.profile.devportal.api;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.model.AccountCertificate;
import com.torlelin.device.ios.profile.devportal.accounts.model.DeviceEntry;

import utils.Pair;

public interface AccountResolver {

    /**
     * Chooses how to handle a certificate error of the account; by default a new one is created.
     */
    default Pair<ResolveAction, Object> resolveAccount(AppleAccount account,
                                                             AccountCertificate accountCertificate,
                                                             CertError error,
                                                             String deviceId) {

        // A raw Pair, so its generic types are unchecked; the second value is null here.
        return new Pair(ResolveAction.CREATE_NEW, null);
    }

    default String resolvePassword(AppleAccount account, String error) {
        return null;
    }

    default boolean canAddAccount(AppleAccount appleId, DeviceEntry teamId) {
        return true;
    }

    default Credentials getCredentials(String appleId) {
        return null;
    }
}
