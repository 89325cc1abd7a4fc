package com.torlelin.imagestudio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's demo version file (behind the licence check): rewritten only when the version changes. */
class DemoVersionTest {

	@Test
	void theVersionFileIsWrittenOnceAndAgainWhenItsVersionDiffers(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		// The licence is set before DemoVersion is used, as the start does.
		LicenseManager3.setCurrentLicense(new PadlockLicense());

		// In a fresh folder there is no version file yet.
		assertTrue(DemoVersion.needsUpdate());
		DemoVersion.writeVersionFile();
		assertFalse(DemoVersion.needsUpdate());
		// Any version other than the current one must make needsUpdate true again.
		Files.writeString(DemoVersion.getVersionFile().toPath(), "version=0.1-old");
		assertTrue(DemoVersion.needsUpdate());
	}
}
