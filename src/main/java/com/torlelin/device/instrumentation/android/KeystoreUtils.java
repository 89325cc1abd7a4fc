package com.torlelin.device.instrumentation.android;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Checks that a keystore opens with its password and holds the key alias with its own password.
 */
public class KeystoreUtils {
	public static void validate(String path, String alias, String storePass, String aliasPass) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(path)) {
			// A wrong store password makes load throw before the alias is looked at.
			store.load(in, storePass.toCharArray());
		}
		// getKey gives null when the alias is absent or holds no key; a wrong key password throws
		// instead.
		if (store.getKey(alias, aliasPass.toCharArray()) == null) {
			throw new IllegalArgumentException("No key under alias " + alias);
		}
	}
}
