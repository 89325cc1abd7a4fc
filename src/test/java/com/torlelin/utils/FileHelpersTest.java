package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileHelpersTest {
	@Test
	void tempFilesLiveInTheManagersFolder() {
		TempFileManager manager = TempFileManager.getInstance();
		File d = manager.createTempDirectory();
		File f = manager.createTempFile2("abc", ".txt", "sub", true);
		assertTrue(d.isDirectory() && f.isFile());
		assertTrue(f.getParentFile().getParentFile().equals(manager.getTempDir()));
		assertTrue(manager.listTempFiles(new String[] { "txt" }).contains(f));
	}

	@Test
	void xpathQueryLowerCasesNamesAndSerialAndOsValues() {
		assertEquals("@serialnumber='abc' and @name='ABC'", XMLUtils.normalizeQuery("@SerialNumber='ABC' and @Name='ABC'"));
		assertEquals("@osversion='ios' or @model='It\\'s'", XMLUtils.normalizeQuery("@osVersion='iOS' or @Model='It\\'s'"));
	}

	@Test
	void encryptionRoundTrips() {
		String secret = EncryptUtils.encrypt("pässword", "phrase");
		assertTrue(secret.matches("[0-9A-Fa-f]+"));
		assertEquals("pässword", EncryptUtils.decrypt(secret, "phrase"));
	}
}
