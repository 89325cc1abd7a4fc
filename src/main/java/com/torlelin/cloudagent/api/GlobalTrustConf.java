package com.torlelin.cloudagent.api;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hosts reached over TLS (cloud servers and agents marked secure). Their certificate and host name
 * are checked with the JVM's default trust, as for other hosts: a self-signed certificate must be
 * in the JVM's trust store.
 */
public class GlobalTrustConf {
    private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

    private final Set<String> trustedHosts = new CopyOnWriteArraySet<>();
    private SSLSocketFactory trustingFactory;

    public static GlobalTrustConf instance() {
        return INSTANCE;
    }

    public void addTrustedHost(String host) {
        if (host != null) {
            trustedHosts.add(host);
        }
    }

    public boolean isTrusted(String host) {
        return host != null && trustedHosts.contains(host);
    }

    /**
     * An https connection to a trusted host checks its certificate and host name with the JVM's
     * default trust.
     */
    public void apply(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection && isTrusted(connection.getURL().getHost())) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(getTrustingFactory());
            https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
    }

    public synchronized SSLSocketFactory getTrustingFactory() {
        if (trustingFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
                trustingFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return trustingFactory;
    }
}
