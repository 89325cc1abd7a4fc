package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHelpersTest {
	@Test
	void tempFilesLiveInTheManagersFolderAndItsCleanUpKeepsTheSettings(@TempDir Path tmp) throws Exception {
		// on Linux the settings folder is the product's folder in java.io.tmpdir, as the temp folder is
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("utilstest");
		// Written before the manager exists, to show that its start-up clean-up leaves
		// settings.txt in place.
		File settings = new File(ProductSettings.getConfigFile(), "settings.txt");
		Files.writeString(settings.toPath(), "kept");
		TempFileManager manager = TempFileManager.getInstance();
		assertTrue(settings.isFile());
		File d = manager.createTempDirectory();
		File f = manager.createTempFile2("abc", ".txt", "sub", true);
		assertTrue(d.isDirectory() && f.isFile());
		// The file goes into the "sub" folder directly under the manager's temp folder.
		assertTrue(f.getParentFile().getParentFile().equals(manager.getTempDir()));
		// Extensions are given without the dot.
		assertTrue(manager.listTempFiles(new String[] { "txt" }).contains(f));
	}

	@Test
	void xpathQueryLowerCasesNamesAndSerialAndOsValues() {
		// Attribute names are lower-cased. The serial number value is lower-cased, but the name
		// value keeps 'ABC'.
		assertEquals("@serialnumber='abc' and @name='ABC'", XMLUtils.normalizeQuery("@SerialNumber='ABC' and @Name='ABC'"));
		// The osVersion value is lower-cased. The model value, including its escaped quote, is
		// kept as written.
		assertEquals("@osversion='ios' or @model='It\\'s'", XMLUtils.normalizeQuery("@osVersion='iOS' or @Model='It\\'s'"));
	}

	@Test
	void encryptionRoundTrips() {
		String secret = EncryptUtils.encrypt("pässword", "phrase");
		// The ciphertext consists of hex digits only.
		assertTrue(secret.matches("[0-9A-Fa-f]+"));
		assertEquals("pässword", EncryptUtils.decrypt(secret, "phrase"));
	}
}
