/*
 * Tests ZoneController's image search on screens drawn in memory: a match found at the right place
 * and counted, a zone name that is not registered finding nothing, and an image item keeping its
 * custom data when copied. Each test calls AppConfiguration.init before using the image classes.
 */
package com.torlelin.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torlelin.image.settings.DefaultSettings;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ZoneManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Image search in a screen: an element's image found where it is drawn, and counted. */
class ZoneControllerTest {

	@Test
	void elementIsFoundWhereItIsDrawn() {
		AppConfiguration.init("zonecontrollertest");
		BufferedImage screen = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 150);
		g.setColor(Color.RED);
		// The red and the blue rectangles are the same size, 30 by 20, so only their colour and
		// place tell them apart for the search.
		g.fillRect(20, 20, 30, 20);
		g.setColor(Color.BLUE);
		g.fillRect(120, 90, 30, 20);
		g.dispose();
		FileImageItem item = new FileImageItem();
		// The element's image is the blue rectangle with a white margin two pixels wide: 34 by 24
		// taken from (118, 88) encloses the box at (120, 90) that is 30 by 20.
		item.setImage(screen.getSubimage(118, 88, 34, 24));
		item.setSettings(DefaultSettings.getDefault()); // as the agent sets a captured element's
		ElementRecord element = new ElementRecord();
		element.setName("blue");
		element.setImageItem(item);
		Rectangle area = new Rectangle(0, 0, 200, 150);

		List<ImageRegion> found = ZoneController.findAllMatches(element, screen, 0, area, null);
		assertEquals(1, found.size());
		// The centre is (135, 100): x is 120 + 30 / 2 and y is 90 + 20 / 2.
		assertEquals(new Point(135, 100), found.get(0).getCenter());
		// an index past the matches finds nothing
		assertNull(ZoneController.findAllMatches(element, screen, 1, area, null));
		// Counting over the same area must also see exactly one match.
		assertEquals(1, ZoneController.countMatches(screen, element.getElements(), area));
	}

	@Test
	void aZoneNameNotInTheRegistryFindsNothing() {
		AppConfiguration.init("zonecontrollertest");
		ZoneController zones = new ZoneController(ZoneManager.getInstance()); // as the agent's controller makes it
		BufferedImage screen = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Rectangle area = new Rectangle(0, 0, 200, 150);
		// Both lookups must return null, not throw, when the zone name is not registered.
		assertNull(zones.findInZoneByName("blue", "no-such-zone", 0, area, screen));
		assertNull(zones.findRepeatedByZoneName("no-such-zone", "blue", 0, false, area, null, screen));
	}

	@Test
	void aCopiedItemKeepsItsCustomData() {
		AppConfiguration.init("zonecontrollertest");
		FileImageItem item = new FileImageItem();
		item.setImage(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB));
		Point lastMatch = new Point(135, 100);
		item.setCustomData(lastMatch);
		// copyFor(null) must return an item whose custom data is the very same Point object.
		assertSame(lastMatch, item.copyFor(null).getCustomData());
	}
}
