package com.torlelin.image.scanners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.DetectionResult;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ImageMatcher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/** Image search of a template drawn on a screen, with the template scanners. */
class ScannerMatchTest {

	/**
	 * A 120x80 screen with a 20x10 block at (40, 30) and a 12-pixel circle at (80, 10).
	 */
	private static BufferedImage screen(Color bg, Color fg) {
		BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, 120, 80);
		g.setColor(fg);
		g.fillRect(40, 30, 20, 10);
		g.fillOval(80, 10, 12, 12);
		g.dispose();
		return img;
	}

	/**
	 * A proxy answering only the getters below; any other method returns null, which throws
	 * NullPointerException if its return type is primitive.
	 */
	private static ImageItem template(BufferedImage img, int similarity, ImageMatcher scanner) {
		return (ImageItem) Proxy.newProxyInstance(ImageItem.class.getClassLoader(), new Class<?>[] { ImageItem.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getImage":
						return img;
					case "getSimilarity":
						return similarity;
					case "getMainColor":
						// The template's top-left pixel serves as its main colour.
						return img.getRGB(0, 0);
					case "getScanner":
						return scanner;
					case "getWidth":
						return img.getWidth();
					case "getHeight":
						return img.getHeight();
					default:
						return null;
					}
				});
	}

	/** Scans every position like the zone search and returns the first hit. */
	private static Point find(ImageMatcher m, BufferedImage screen, ImageItem t) {
		// Tries only positions where the template fits whole, row by row, so the first hit is the
		// topmost, then the leftmost.
		for (int y = 0; y + t.getHeight() <= screen.getHeight(); y++) {
			for (int x = 0; x + t.getWidth() <= screen.getWidth(); x++) {
				DetectionResult r = m.match(screen, t, new Point(x, y));
				if (r.found) {
					return r.location;
				}
			}
		}
		return null;
	}

	@Test
	void findsTemplateCutFromTheScreenAtItsPlace() {
		BufferedImage s = screen(Color.WHITE, Color.BLUE);
		// The cut spans 36..64 by 26..44: the 20x10 block plus a 4-pixel margin of background on
		// each side.
		ImageItem t = template(s.getSubimage(36, 26, 28, 18), 98, DefaultScanner.getInstance());
		assertEquals(new Point(36, 26), find(DefaultScanner.getInstance(), s, t));
	}

	@Test
	void defaultScannerMissesRecolouredScreenButFontScannerFindsIt() {
		BufferedImage t = screen(Color.WHITE, Color.BLUE).getSubimage(36, 26, 28, 18);
		// Same shapes in other colours: grey background, black foreground.
		BufferedImage other = screen(new Color(230, 230, 230), Color.BLACK);
		assertEquals(null, find(DefaultScanner.getInstance(), other, template(t, 98, DefaultScanner.getInstance())));
		assertEquals(new Point(36, 26), find(FontScanner.getInstance(), other, template(t, 98, FontScanner.getInstance())));
	}

	@Test
	void similarityBoundsTheShareOfDifferingPixels() {
		BufferedImage s = screen(Color.WHITE, Color.BLUE);
		BufferedImage t = new BufferedImage(28, 18, BufferedImage.TYPE_INT_RGB);
		t.createGraphics().drawImage(s.getSubimage(36, 26, 28, 18), 0, 0, null);
		for (int x = 0; x < 28; x++) {
			// 28 of 28x18 = 504 pixels (5.6%) differ, within the 10% that similarity 90 allows but
			// over the 5% of similarity 95.
			t.setRGB(x, 0, Color.RED.getRGB()); // 28 of 504 pixels (5.6%) differ
		}
		Point at = new Point(36, 26);
		assertTrue(DefaultScanner.getInstance().match(s, template(t, 90, DefaultScanner.getInstance()), at).found);
		assertFalse(DefaultScanner.getInstance().match(s, template(t, 95, DefaultScanner.getInstance()), at).found);
		// At (100, 70) the template would reach (128, 88), past the 120x80 screen.
		assertFalse(DefaultScanner.getInstance().match(s, template(t, 90, DefaultScanner.getInstance()), new Point(100, 70)).found,
				"a template reaching past the screen edge is not found");
	}
}
