package com.torlelin.licenseutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HexFormat;

import net.padlocksoftware.license.LicenseStatus;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PadlockLicenseTest {

	@Test
	void aLicenceSignedWithAnyKeyWeCouldMakeIsRefused(@TempDir Path tmp) throws Exception {
		// Set before AppConfiguration.init, so files made during the test land in its temporary
		// directory.
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		// Expiry is one day ahead (86,400,000 ms), so the refusal comes from the signature, not
		// from expiry.
		String content = "expirationDate=" + (System.currentTimeMillis() + 86_400_000L) + "\n"
				+ "property_features=ANDROID,iOS\n" + "property_licenseType=evaluation\n";
		// A fresh key pair on every run yields a well-formed signature from a key the application
		// cannot hold.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(content.getBytes(StandardCharsets.UTF_8));
		// The licence file goes under the product's config directory, at license/license.lic.
		File file = new File(ProductSettings.getConfigFile(), "license/license.lic");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content + "signature=" + HexFormat.of().formatHex(signer.sign()) + "\n");

		PadlockLicense license = new PadlockLicense();
		// With the dialog allowed, an invalid licence leads to asking for another one.
		assertEquals(ValidationOutcome.SHOW_DIALOG, license.validateLicense(true));
		assertTrue(license.isLicenseFileLoaded());
		assertEquals(LicenseStatus.Invalid, license.getStatus());
		assertTrue(license.isRestricted());
		assertFalse(license.isOcrLicensed());
		// A refused licence grants none of the features the file lists.
		assertEquals(0, license.getFeatures().length);
		// without the dialog the start exits
		assertEquals(ValidationOutcome.EXIT, license.validateLicense(false));
	}

	@Test
	void withoutALicenceFileTheStartAsksForOne(@TempDir Path tmp) {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		PadlockLicense license = new PadlockLicense();
		assertEquals(ValidationOutcome.SHOW_DIALOG, license.validateLicense(true));
		assertFalse(license.isLicenseFileLoaded());
		assertTrue(license.getErrorMessage().startsWith("Could not find"), license.getErrorMessage());
	}
}
