package com.torlelin.dumptree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.awt.Rectangle;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A device's UI dump as the XML the agent's dumps and the XPath search read. */
class DumpWriterTest {

	/**
	 * Builds a node with a class property and bounds. A non-null parent gets it as a child.
	 */
	private static DumpTreeNode node(DumpTreeNode parent, String cls, Rectangle bounds) {
		DumpTreeNode n = new DumpTreeNode(parent, "test");
		n.getProperties().put("class", new DumpPropertyBuilder().setType("class").setValue(cls).build());
		n.setBounds(bounds);
		if (parent != null)
			parent.setParent(n); // adds n to parent's children
		return n;
	}

	@Test
	void treeBecomesXmlWithBoundsPropertiesAndText(@TempDir File settings) {
		// Application folders are created under this test's temporary folder.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("dumpwritertest");
		DumpTreeNode root = node(null, "android.widget.FrameLayout", new Rectangle(0, 0, 480, 800));
		DumpTreeNode ok = node(root, "android.widget.Button", new Rectangle(40, 300, 200, 80));
		ok.getProperties().put("text", new DumpPropertyBuilder().setType("text").setValue("OK").build());

		Document doc = DumpWriter.toXmlDocument(root, true);
		Element top = doc.getDocumentElement();
		// Each element is named after its node's class property.
		assertEquals("android.widget.FrameLayout", top.getTagName());
		Element button = (Element) top.getElementsByTagName("android.widget.Button").item(0);
		// Rectangle(40, 300, 200, 80) becomes x=40, y=300, width=200 and height=80.
		assertEquals("40", button.getAttribute("x"));
		assertEquals("300", button.getAttribute("y"));
		assertEquals("200", button.getAttribute("width"));
		assertEquals("80", button.getAttribute("height"));
		assertEquals("ok", button.getAttribute("text"));
		assertEquals("ok", button.getTextContent());
	}
}
