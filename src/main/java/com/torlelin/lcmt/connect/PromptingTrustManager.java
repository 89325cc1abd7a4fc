/*
 * Wraps a default X509 trust manager so that server certificates it rejects can still be accepted
 * with the user's approval. Client checks and accepted issuers pass straight through to the
 * delegate. When the delegate rejects a server chain, the CN is read from the subject name of the
 * first certificate. That CN is looked up as a TrustedHost.<CN> entry in the shared
 * AppConfiguration. A "true" entry accepts the chain; otherwise the user is asked, and approval
 * stores that entry so that later checks skip the prompt.
 */
package com.torlelin.lcmt.connect;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.utils.Reporter;

import java.security.cert.CertificateException;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that prompts for users approval upon failure
 *
 */
final class PromptingTrustManager implements X509TrustManager {
	
	/**
	 * Trust manager that makes the first decision; this class only reacts when it throws
	 * CertificateException.
	 */
	final X509TrustManager delegate;
	
	/**
	 * Constructor
	 */
	PromptingTrustManager(X509TrustManager defaultTrustManager) {
		delegate = defaultTrustManager;
	}	
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) throws CertificateException {
		delegate.checkClientTrusted(x509Certificates, s);
	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, 
			String s) throws java.security.cert.CertificateException {
		try {
			delegate.checkServerTrusted(x509Certificates, s);
		}
		catch (CertificateException ex) {
			if (x509Certificates.length > 0) {
				String name = x509Certificates[0].getSubjectDN().getName();
				// Skips past "CN=" and stops at the next comma or the end of the string: for
				// "CN=build, O=Lab", cnIndex is 3 and cnEnd is 8, which gives "build".
				int cnIndex = name.indexOf("CN=") + 3;
				int cnEnd = name.indexOf(",", cnIndex);
				String commonName = name.substring(cnIndex, cnEnd < 0 ? name.length() : cnEnd);
				AppConfiguration config = AppConfiguration.getInstance();
				if ("true".equals(config.getProperty("TrustedHost." + commonName)))
					return;
				
				String message = "The certificate for " + commonName
						+ " is not trusted by any known entity. "
						+ "Connect anyway?";
				String title = "Untrusted Certificate";
				// Approval records the host as trusted and returns normally, which accepts the
				// chain; refusal rethrows the delegate's original exception, so the check fails.
				if (Reporter.isReported(message, title)) {
					config.setProperty("TrustedHost." + commonName, "true");
					Reporter.reportStep( commonName + " was added to app.properties", title);
				}
				else
					throw ex;
			}
		}
	}
}
