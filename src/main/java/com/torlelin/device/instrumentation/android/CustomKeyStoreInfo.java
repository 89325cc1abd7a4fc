package com.torlelin.device.instrumentation.android;

/**
 * A keystore that an application is signed with instead of the default one.
 */
public class CustomKeyStoreInfo {
	private final String keystorePath;
	private final String keystorePassword;
	private final String certAlias;
	private final String certPassword;

	/**
	 * The argument order is path, store password, alias, key password. KeyStoreData takes the
	 * alias before the store password.
	 */
	public CustomKeyStoreInfo(String keystorePath, String keystorePassword, String certAlias, String certPassword) {
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.certAlias = certAlias;
		this.certPassword = certPassword;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getCertAlias() {
		return certAlias;
	}

	public String getCertPassword() {
		return certPassword;
	}
}
