package com.torlelin.imagestudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class RegionDetectorTest {

	/** A white screen with a blue button face at 40,30 sized 60x20, outlined in black. */
	private static BufferedImage screenWithButton() {
		BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 120);
		g.setColor(Color.BLACK);
		// drawRect(39, 29, 61, 21) outlines 39..100 by 29..50, a 62x22 ring one pixel around the
		// 60x20 face.
		g.drawRect(39, 29, 61, 21);
		g.setColor(new Color(30, 60, 200));
		g.fillRect(40, 30, 60, 20);
		g.dispose();
		return img;
	}

	@Test
	void tapInsideButtonFindsItsFacePlusBorder() {
		// The 4x4 tap at (60, 38) lies inside the blue face.
		RegionDetector detector = new RegionDetector(screenWithButton(), new Rectangle(60, 38, 4, 4), 30, 5, 100, 1);
		assertTrue(detector.start());
		// Face plus its one-pixel border: 62x22 at (39, 29).
		assertEquals(new Rectangle(39, 29, 62, 22), detector.getRegion());
	}

	@Test
	void regionBelowMinimumSizeOrOutsideTheImageIsNoDetection() {
		BufferedImage img = screenWithButton();
		RegionDetector small = new RegionDetector(img, new Rectangle(60, 38, 4, 4), 30, 10, 1, 0);
		// A failed detect leaves no region behind.
		assertFalse(small.detect(true));
		assertNull(small.getRegion());
		// A tap at (500, 500) lies outside the 200x120 image.
		assertFalse(new RegionDetector(img, new Rectangle(500, 500, 4, 4), 30, 1, 100, 0).start());
	}
}
