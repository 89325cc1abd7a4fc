package com.torlelin.image.layoutTest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.image.ImageRegion;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A layout test file checked against the regions where its elements were found, as the agent runs it. */
class LayoutTestTest {

	/**
	 * Relation "header" uses element 3, the logo, which the test never finds.
	 */
	private static final String LAYOUT = "<Layout name=\"login\">\n"
			+ "    <Elements>\n"
			+ "        <element id=\"1\" name=\"user\" zone=\"default\" value=\"user\" index=\"0\"/>\n"
			+ "        <element id=\"2\" name=\"password\" zone=\"default\" value=\"password\" index=\"0\"/>\n"
			+ "        <element id=\"3\" name=\"logo\" zone=\"default\" value=\"logo\" index=\"0\"/>\n"
			+ "    </Elements>\n"
			+ "    <Relations>\n"
			+ "        <relation id=\"1\" name=\"form\" elements=\"1 2\" tests=\"LEFT_ALIGNED TOP_TO_BOTTOM SAME_WIDTH\"/>\n"
			+ "        <relation id=\"2\" name=\"header\" elements=\"3 1\" tests=\"TOP_TO_BOTTOM\"/>\n"
			+ "    </Relations>\n"
			+ "</Layout>\n";

	private static ImageRegion region(int x, int y, int w, int h) {
		return ImageRegion.newBuilder().withPositionXY(x, y).withWidth(w).withHeight(h).build();
	}

	@Test
	void relationsAreCheckedOnTheFoundRegions(@TempDir File dir) throws Exception {
		AppConfiguration.init("layouttest");
		File file = new File(dir, "login.xml");
		Files.writeString(file.toPath(), LAYOUT);
		LayoutTest layout = new LayoutTest();
		layout.loadFromFile(file.getAbsolutePath());
		assertEquals("login", layout.getName());

		// Regions are put into the map createImageMap returns, and toMap judges the relations from
		// that map.
		Map<ElementKey, ImageRegion> found = layout.createImageMap().get("default");
		for (ElementKey key : found.keySet()) {
			if (key.id.equals("user"))
				found.put(key, region(20, 100, 200, 40));
			else if (key.id.equals("password"))
				found.put(key, region(20, 160, 180, 40));
			// the logo is not found
		}
		Map<String, Map<String, ?>> result = layout.toMap();
		// user at x 20, y 100, width 200; password at x 20, y 160, width 180. Same left edge and
		// password below, but the widths differ.
		assertEquals(Boolean.TRUE, result.get("form").get("LEFT_ALIGNED"));
		assertEquals(Boolean.TRUE, result.get("form").get("TOP_TO_BOTTOM"));
		assertEquals(Boolean.FALSE, result.get("form").get("SAME_WIDTH"));
		// A relation with an element that has no region gives NULL_ELEMENT instead of a boolean.
		assertEquals("NULL_ELEMENT", result.get("header").get("TOP_TO_BOTTOM"));
	}

	@Test
	void aSavedRelationWithNoElementsLoads(@TempDir File dir) throws Exception {
		AppConfiguration.init("layouttest");
		File file = new File(dir, "login.xml");
		// Empty elements and tests attributes must not stop the file from loading.
		Files.writeString(file.toPath(), LAYOUT.replace("</Relations>",
				"    <relation id=\"3\" name=\"empty\" elements=\"\" tests=\"\"/>\n    </Relations>"));
		LayoutTest layout = new LayoutTest();
		layout.loadFromFile(file.getAbsolutePath());
		assertEquals("login", layout.getName());
	}
}
