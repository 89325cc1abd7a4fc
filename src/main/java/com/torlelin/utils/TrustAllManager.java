/*
 * X509 trust manager that hands every check and the accepted-issuer list to the JVM's default X509
 * trust manager, so certificates are judged by the default trust store. A CertificateException
 * from that manager propagates unchanged through sneakyThrow.
 */
package com.torlelin.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.Lombok;

final class TrustAllManager implements X509TrustManager {

    /**
     * Looked up once per instance, when it is constructed.
     */
    private final X509TrustManager platformManager = platformTrustManager();

    /**
     * A factory initialised with a null KeyStore uses the default trust store, and the first
     * X509TrustManager it offers is taken. A lookup error, or finding no such manager, fails
     * construction with an IllegalStateException.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager)
                    return (X509TrustManager) manager;
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformManager.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
        try {
            platformManager.checkClientTrusted(certs, authType);
        } catch (CertificateException e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
        try {
            platformManager.checkServerTrusted(certs, authType);
        } catch (CertificateException e) {
            throw Lombok.sneakyThrow(e);
        }
    }
}
