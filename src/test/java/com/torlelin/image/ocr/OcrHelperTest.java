package com.torlelin.image.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.sourceforge.tess4j.Word;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCR stays behind the licence's language feature check: the licence stand-in refuses, so no text is read. Behind the
 * check, Tesseract (Debian's library, with the English data of its legacy engine in bin/ocr/tessdata, as .ci/run installs
 * it) reads the words and their places.
 */
class OcrHelperTest {

	@Test
	void languageNotInTheLicenceIsRefused(@TempDir File home) {
		// Both properties are set before AppConfiguration.init, so configuration and the default
		// project land in the per-test folder.
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		System.setProperty("user.home", home.getAbsolutePath()); // the default project is made there
		AppConfiguration.init("ocrtest");
		// With this licence, readText for "eng" must fail with exactly this message, before any
		// image is read.
		LicenseManager3.setCurrentLicense(new PadlockLicense()); // as the program's start does
		BufferedImage screen = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);

		RuntimeException e = assertThrows(RuntimeException.class,
				() -> OcrHelper.getInstance().readText(screen, null, -1, false, false, null, null, 0, null, "eng"));
		assertEquals("The language eng is not included in your current license.", e.getMessage());
		// findText names the language "LANG_ENG" where readText takes "eng"; both spellings must
		// be refused.
		assertThrows(RuntimeException.class, () -> OcrHelper.getInstance().findText("OK", screen, null, false, -1, false, false,
				null, null, 0, "LANG_ENG", false, null, false));
	}

	/**
	 * No licence is set here; analyzeImage is called by reflection to get past checkLicense.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void behindTheCheckTesseractReadsTheWordsAndWhereTheyStand(@TempDir File home) throws Exception {
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		System.setProperty("user.home", home.getAbsolutePath());
		AppConfiguration.init("ocrtest");
		BufferedImage screen = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 400, 100);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
		// The text starts at x=20 with its baseline at y=60, so the first character's box is
		// expected within 5 pixels of (20, 30).
		g.drawString("Login now", 20, 60);
		g.dispose();

		// what readText runs once checkLicense(lang) has passed
		Method analyze = OcrHelper.class.getDeclaredMethod("analyzeImage", BufferedImage.class, int.class, String.class,
				Rectangle.class, boolean.class, String.class, int.class, int.class, String.class, boolean.class);
		analyze.setAccessible(true);
		// The parameter list above must match analyzeImage exactly, or getDeclaredMethod throws
		// NoSuchMethodException.
		List<OcrCharacter> read = (List<OcrCharacter>) analyze.invoke(OcrHelper.getInstance(), screen, 1, null, null, false, null,
				0, 0, "eng", false);
		// Each word ends with a space, as "OK " below shows, so the joined text is trimmed before
		// comparing.
		assertEquals("Login now", read.stream().map(OcrCharacter::toString).collect(Collectors.joining()).trim());
		Rectangle first = read.get(0).rec;
		assertTrue(first.x >= 15 && first.x <= 25 && first.y >= 25 && first.y <= 35, String.valueOf(first));
	}

	@Test
	void analyzeAllWithoutRegionKeepsEveryWord(@TempDir File home) throws Exception {
		System.setProperty("java.io.tmpdir", home.getAbsolutePath());
		System.setProperty("user.home", home.getAbsolutePath());
		AppConfiguration.init("ocrtest");
		// the words as Tesseract gives them, with the project setting ocr.analyze.all=true and no region
		Method collect = OcrHelper.class.getDeclaredMethod("collectCharacters", ArrayList.class, List.class, Rectangle.class,
				boolean.class, boolean.class);
		collect.setAccessible(true);
		ArrayList<OcrCharacter> read = new ArrayList<>();
		// One word at confidence 90, no region and analyze-all true; it must come back as "OK "
		// and not be filtered out.
		collect.invoke(OcrHelper.getInstance(), read, List.of(new Word("OK", 90, new Rectangle(20, 30, 40, 20))), null, true, false);
		assertEquals("OK ", read.stream().map(OcrCharacter::toString).collect(Collectors.joining()));
	}
}
