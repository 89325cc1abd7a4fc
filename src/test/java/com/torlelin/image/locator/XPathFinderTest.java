package com.torlelin.image.locator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Element locators over a dump file: XPath search and the unique XPath of an element. */
class XPathFinderTest {

	/**
	 * Builds one leaf node, 200x80 at x,y, whose class, text and id are its properties.
	 */
	private static String node(String cls, String text, String id, int x, int y) {
		return "<node x='" + x + "' y='" + y + "' w='200' h='80'><properties><property type='class' value='" + cls
				+ "'/><property type='text' value='" + text + "'/><property type='id' value='" + id
				+ "'/></properties><children/></node>";
	}

	/**
	 * Both Buttons carry the text "OK" and differ only in id and y, so the text query has two hits
	 * and the unique XPath has to tell them apart.
	 */
	private static final String DUMP = "<nodes x='0' y='0' w='480' h='800'><properties>"
			+ "<property type='class' value='android.widget.FrameLayout'/></properties><children>"
			+ node("android.widget.Button", "OK", "ok_first", 40, 100) + node("android.widget.TextView", "Name", "label", 40, 200)
			+ node("android.widget.Button", "OK", "ok_second", 40, 300) + "</children></nodes>";

	private static DumpNode root;

	@BeforeAll
	static void load(@TempDir File dir) throws Exception {
		AppConfiguration.init("xpathfindertest");
		DeviceElementClassifier.getInstance(); // registers the dump's property rules, as the studio's start does
		File file = new File(dir, "dump.xml");
		Files.writeString(file.toPath(), DUMP);
		root = DumpSelector.load(file).getRoot();
	}

	@Test
	void searchAndUniqueXPathFindTheElement() {
		// The test relies on hits coming in document order, so ok[1] is the button with id
		// ok_second.
		DumpNode[] ok = XPathFinder.getInstance().queryElements("//*[@text='OK']", root, true, false);
		assertEquals(2, ok.length);
		DumpNode second = ok[1];
		assertEquals("ok_second", second.getPropertyValue("id"));

		// The XPath is passed as the assertion message, so a failure shows the expression that
		// matched the wrong count.
		String xpath = XPathFinder.getInstance().generateXPath(second, false, true);
		DumpNode[] found = XPathFinder.getInstance().queryElements(xpath, root, true, false);
		assertEquals(1, found.length, xpath);
		assertSame(second, found[0]);
	}

	@Test
	void malformedXPathIsTheUsersError() {
		InternalException e = assertThrows(InternalException.class,
				() -> XPathFinder.getInstance().queryElements("//*[@text=", root, true, false));
		// A malformed expression must carry the USER_INPUT_ERROR cause id, not just any
		// InternalException.
		assertEquals(InternalException.USER_INPUT_ERROR, e.getCauseId());
	}
}
