package com.torlelin.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.scanners.DefaultScanner;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Image search in a drawn screen: a search task at a position, and the area's record of matches. */
class ImageSearchTaskTest {

	/**
	 * A 120 x 80 white screen with two blue 20 x 10 buttons, at (40, 30) and (80, 50); the tests'
	 * positions and centres are worked from these rectangles.
	 */
	private static final BufferedImage SCREEN = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
	static {
		Graphics2D g = SCREEN.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 80);
		g.setColor(Color.BLUE);
		g.fillRect(40, 30, 20, 10);
		g.fillRect(80, 50, 20, 10);
		g.dispose();
	}

	@BeforeAll
	static void configure() {
		// as the program's start does; on Linux the settings live in the temp folder
		AppConfiguration.init("imagesearchtest");
	}

	/** The template "ok": the first button with a white margin, searched with the default scanner. */
	private static ImageItem template() {
		// 24 x 14 is a button plus a 2-pixel white margin on each side, so the template's window
		// over the second button starts at (78, 48).
		BufferedImage img = SCREEN.getSubimage(38, 28, 24, 14);
		// Only the listed getters get an answer; any other ImageItem method returns null.
		return (ImageItem) Proxy.newProxyInstance(ImageItem.class.getClassLoader(), new Class<?>[] { ImageItem.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getImage":
						return img;
					case "getName":
						return "ok";
					case "getSimilarity":
						return 98;
					case "getScanner":
						return DefaultScanner.getInstance();
					case "getWidth":
						return img.getWidth();
					case "getHeight":
						return img.getHeight();
					case "getMainColor":
						return Color.WHITE.getRGB();
					case "hasFile":
						return false;
					default:
						return null;
					}
				});
	}

	private static ImageSearchTask run(ImageItem t, ImageSearchArea area, Point at) {
		// One template per task, so a task that tries its position yields exactly one result,
		// found or not.
		ImageSearchTask task = new ImageSearchTask(new ArrayList<>(Arrays.asList(t)), at, false, area, 1);
		task.counter = new TaskCounter();
		task.run();
		// A finished run always leaves done set and the counter at -1.
		assertTrue(task.done);
		assertEquals(-1, task.counter.count);
		return task;
	}

	@Test
	void taskFindsBothButtonsAndTheAreaListsThemInOrder() {
		ImageItem t = template();
		ImageSearchArea area = new ImageSearchArea(SCREEN, new Rectangle(0, 0, 120, 80));

		ImageSearchTask first = run(t, area, new Point(38, 28));
		assertEquals(1, first.results.size());
		assertTrue(first.results.get(0).found);
		area.addTemplate(t, first.results.get(0).location);

		// The window at (70, 28) spans x 70..93 and y 28..41, which is all white, so the result
		// exists but is not found.
		assertFalse(run(t, area, new Point(70, 28)).results.get(0).found, "no button there");
		ImageSearchTask second = run(t, area, new Point(78, 48));
		assertTrue(second.results.get(0).found);
		area.addTemplate(t, second.results.get(0).location);

		assertEquals(new Point(38, 28), area.getMatchAt("ok", 0).getPosition());
		// The centre is the position plus half the template: (38 + 12, 28 + 7) = (50, 35).
		assertEquals(new Point(50, 35), area.getMatchAt("ok", 0).getCenter());
		assertEquals(new Point(78, 48), area.getMatchAt("ok", 1).getPosition());
		// Index 2 is past the two recorded matches and gives null.
		assertNull(area.getMatchAt("ok", 2));
	}

	@Test
	void positionsInsideAFoundMatchOrPastTheAreaAreNotTried() {
		ImageItem t = template();
		ImageSearchArea area = new ImageSearchArea(SCREEN, new Rectangle(0, 0, 120, 80));
		area.addTemplate(t, new Point(38, 28));

		assertTrue(area.isOccupied(new Point(50, 35)));
		// From (39, 28) the template's centre (51, 35) lies inside the match at 38..61 x 28..41,
		// so no result is made.
		assertTrue(run(t, area, new Point(39, 28)).results.isEmpty(), "centre falls inside the found match");
		// From (100, 70) the template would end at x 124 and y 84, beyond 120 x 80.
		assertTrue(run(t, area, new Point(100, 70)).results.isEmpty(), "template would reach past the area");
	}

	@Test
	void theScanHandsOutEachPointOfTheAreaOnceAndThenStops() {
		Rectangle rect = new Rectangle(40, 30, 3, 2);
		ImageSearchArea area = new ImageSearchArea(SCREEN, rect);
		int tried = 0;
		for (Point p = area.nextCandidate(); p != null; p = area.nextCandidate(), tried++) {
			assertTrue(rect.contains(p), p + " lies outside the area");
		}
		// A 3 x 2 area holds 6 points, each handed out once before null.
		assertEquals(6, tried);
	}
}
