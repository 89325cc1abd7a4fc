package com.torlelin.lcmt.connect;

import com.torlelin.lcmt.issue.JiraConnector;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * A handy dispatch class for setting up SSL communication for specific needs
 */
public class SslSetup {

	private static final Logger log = Logger.getLogger(JiraConnector.class);


	/**
	 * Create an SSL context whose trust manager asks the user about certificates
	 * rejected by the default trust manager
	 * 
	 * @param protocol the protocol to use, e.g. "TLS"
	 * @return the SSLContext in charge of providing SSLSockets and SSLEngines
	 */
	public static SSLContext createSslContext(String protocol) throws KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
			.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		trustManagerFactory.init((KeyStore) null);
		X509TrustManager defaultTrustManager = null;
		// The first X509 trust manager becomes the delegate that the prompting wrapper asks first.
		for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				defaultTrustManager = (X509TrustManager) trustManager;
				break;
			}
		}
		// Only the prompting manager is installed, so every rejected server chain goes to the
		// user.
		TrustManager[] trustManagers = new X509TrustManager[] {
			new PromptingTrustManager(defaultTrustManager)
		};

		SSLContext context = null;
		SSLContext sc = SSLContext.getInstance(protocol);
		// Null key managers and a null random source let the installed providers choose their
		// defaults.
		sc.init(null, trustManagers, null);
		return sc;
	}


	/**
	 * Create a host name verifier that matches the host name against the common
	 * name of the server certificate
	 * 
	 * @return the HostnameVerifier instance
	 */
	public static HostnameVerifier createHostnameVerifier() {
		return // this is a functional interface
		(hostname, session) // predicate with the signature (java.lang.String,
							// javax.net.ssl.SSLSession)-> boolean
		-> {
			String commonName;
			try {
				// Only the leaf certificate is checked; any failure reading it rejects the host.
				commonName = getCommonName(
					(X509Certificate) session.getPeerCertificates()[0]);
			} catch (Exception e) {
				return false;
			}
			if (commonName == null || hostname == null)
				return false;
			// A wildcard matches exactly one leftmost label: "*.example.com" accepts
			// "a.example.com" but not "example.com" or "a.b.example.com".
			if (commonName.startsWith("*.")) {
				String suffix = commonName.substring(1);
				// The suffix must contain a further dot, so "*.com" matches nothing.
				if (suffix.indexOf('.', 1) < 0 || !hostname.endsWith(suffix))
					return false;
				String label = hostname.substring(0, hostname.length() - suffix.length());
				return !label.isEmpty() && label.indexOf('.') < 0;
			} else if (hostname.equals(commonName))
				return true;
			return false;
		};
	}

	private static String getCommonName(X509Certificate certificate)
			throws InvalidNameException {
		LdapName ldapName = new LdapName(certificate.getSubjectX500Principal().getName());
		String commonName = null;
		// If the subject holds several CN attributes, the last one in getRdns order wins.
		for (Rdn rdn : ldapName.getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType()))
				commonName = String.valueOf(rdn.getValue());
		}
		return commonName;
	}
	

	/**
	 * Install the SSL context and host name verifier as defaults
	 */
	public static void installDefaultSsl() {
		try {
			// Set-up SSL context
			SSLContext.setDefault(createSslContext("SSL"));
			HttpsURLConnection.setDefaultHostnameVerifier(createHostnameVerifier());
		}
		catch (Exception e) {
			log.error(e.getMessage());
		}
	}
}
