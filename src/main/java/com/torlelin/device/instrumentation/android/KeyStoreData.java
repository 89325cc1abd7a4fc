package com.torlelin.device.instrumentation.android;

/**
 * A validated keystore and the alias and passwords to sign with.
 */
public class KeyStoreData extends CustomKeyStoreInfo {
	public KeyStoreData(String keystorePath, String certAlias, String keystorePassword, String certPassword) {
		// Reorders to the superclass order: the alias comes before the store password here but
		// after it in CustomKeyStoreInfo.
		super(keystorePath, keystorePassword, certAlias, certPassword);
	}
}
