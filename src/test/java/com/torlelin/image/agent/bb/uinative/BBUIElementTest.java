/*
 * Drives a BlackBerry native UI element against an in-memory device adaptor that records each JSON
 * command and answers with a canned response. The adaptor returns error code "05" for any command
 * containing "ReadOnly", and a one-field success reply for everything else. The tests check that
 * typing sends a locator command and then a setvalue command. They also check that a device error
 * message surfaces as a RuntimeException, and that on the turned 480×800 screen a field's rect is
 * rotated the same way whether location or the whole rect is read.
 */
package com.torlelin.image.agent.bb.uinative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.image.agent.bb.uinative.BBUIElement.LocatorType;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

class BBUIElementTest {
	/**
	 * Success reply with code "00" and one EditField at origin (10,20), size 50×30; both tests'
	 * geometry comes from these numbers.
	 */
	private static final String OK = "{\"response\":{\"value\":{\"ResponseCode\":\"00\",\"ResponseDesc\":\"done\","
			+ "\"Fields\":[{\"class\":\"EditField\",\"origin\":{\"x\":10,\"y\":20},\"size\":{\"width\":50,\"height\":30}}]}}}";

	/** As BlackBerryDevice2 finds and types into a native field: locator, then setvalue, over the device's channel. */
	@Test
	void aFieldIsLocatedOnTheTurnedScreenAndTypedIntoAndADeviceErrorIsThrown() {
		List<String> sent = new ArrayList<>();
		BBDeviceAdaptor device = new BBDeviceAdaptor() {
			@Override
			public String execute(String command) {
				sent.add(command);
				// The read-only branch has no "Fields", only code "05" and a description, which is
				// what the element must turn into an exception message.
				return command.contains("ReadOnly") ? "{\"response\":{\"value\":{\"ResponseCode\":\"05\",\"ResponseDesc\":\"Field is read only\"}}}" : OK;
			}

			@Override
			public BBResponse getResponse() {
				return null;
			}
		};
		BBUIElement field = new BBUIElement(null, LocatorType.text, "Name", 0, 1.0, true, new Rectangle(0, 0, 480, 800), device, 0, 0);

		// The field is rotated on the turned 480×800 screen: x' = y = 20 and y' = 800 − x − width
		// = 800 − 10 − 50 = 740.
		assertEquals(new Point(20, 740), field.getLocation());
		field.sendKeys("hello");
		// Locating comes first and carries method, value, index and the "locator" operation;
		// setvalue repeats the same locator and adds newValue.
		assertEquals("{\"method\":\"text\",\"value\":\"Name\",\"index\":0,\"operation\":\"locator\"}", sent.get(0));
		assertEquals("{\"method\":\"text\",\"value\":\"Name\",\"index\":0,\"operation\":\"setvalue\",\"newValue\":\"hello\"}", sent.get(1));

		BBUIElement readOnly = new BBUIElement(null, LocatorType.clazz, "ReadOnly", 0, 1.0, false, new Rectangle(0, 0, 480, 800), device, 0, 0);
		// The exception message is the device's ResponseDesc, verbatim.
		assertEquals("Field is read only", assertThrows(RuntimeException.class, () -> readOnly.sendKeys("x")).getMessage());
	}

	/** A field found in the dump, on the turned screen: its rect is turned whichever of location and size is read first. */
	@Test
	void aFieldOnTheTurnedScreenIsTurnedWhenItsLocationIsReadFirst() {
		BBField f = new BBField();
		f.origin = new BBOrigin();
		f.origin.x = 10;
		f.origin.y = 20;
		f.size = new BBSize();
		f.size.width = 50;
		f.size.height = 30;
		// No device is given, so the rect must come from the supplied field alone, without any
		// command.
		BBUIElement field = new BBUIElement(f, LocatorType.clazz, "EditField", 0, 1.0, true, new Rectangle(0, 0, 480, 800), null, 0, 0);

		// Same rotation as above, with width and height swapped to 30×50.
		assertEquals(new org.openqa.selenium.Rectangle(new Point(20, 740), new Dimension(30, 50)), field.getRect());
	}
}
