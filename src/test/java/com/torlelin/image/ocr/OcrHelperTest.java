package com.torlelin.image.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OCR stays behind the licence's language feature check: the licence stand-in refuses, so no text is read. */
class OcrHelperTest {

	@Test
	void languageNotInTheLicenceIsRefused(@TempDir File home) {
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		System.setProperty("user.home", home.getAbsolutePath()); // the default project is made there
		AppConfiguration.init("ocrtest");
		LicenseManager3.setCurrentLicense(new PadlockLicense()); // as the program's start does
		BufferedImage screen = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);

		RuntimeException e = assertThrows(RuntimeException.class,
				() -> OcrHelper.getInstance().readText(screen, null, -1, false, false, null, null, 0, null, "eng"));
		assertEquals("The language eng is not included in your current license.", e.getMessage());
		assertThrows(RuntimeException.class, () -> OcrHelper.getInstance().findText("OK", screen, null, false, -1, false, false,
				null, null, 0, "LANG_ENG", false, null, false));
	}
}
