package com.torlelin.cloudagent.api;

import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Hosts whose certificate is accepted without a path check (cloud servers and agents marked
 * secure with a self-signed certificate). Other hosts keep the JVM's default trust.
 */
public class GlobalTrustConf {
    private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

    /**
     * Read on every https connection and added to rarely, hence copy-on-write; hosts are never
     * removed.
     */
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
        // Exact string match: "Agent" and "agent" count as different hosts.
        return host != null && trustedHosts.contains(host);
    }

    /**
     * An https connection to a trusted host accepts its certificate and host name.
     */
    public void apply(HttpURLConnection connection) {
        // Plain http connections and untrusted hosts are left as they are.
        if (connection instanceof HttpsURLConnection && isTrusted(connection.getURL().getHost())) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(getTrustingFactory());
            // A certificate name mismatch is accepted only for host names in the trusted set.
            https.setHostnameVerifier((hostname, session) -> isTrusted(hostname));
        }
    }

    /**
     * Built once on first use and shared; if building fails, the next call tries again.
     */
    public synchronized SSLSocketFactory getTrustingFactory() {
        if (trustingFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Any server certificate passes these checks, which is why apply hands this
                // factory only to trusted hosts.
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                trustingFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return trustingFactory;
    }
}
