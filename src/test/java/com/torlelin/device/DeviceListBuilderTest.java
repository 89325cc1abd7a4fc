package com.torlelin.device;

import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.android.AndroidDevice;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.adb.StandInDevice;

/** The device list the agent returns: an attached Android device of the adb stand-in in the XML. */
class DeviceListBuilderTest {

	@Test
	void attachedDeviceIsListedWithItsProperties(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("devicelisttest");
		AdbStandInFixture.start().add(new StandInDevice("list-1", 480, 800));
		// The wait is for the device's properties, not just its presence, because the XML is built
		// once from what is known at that moment.
		assertTrue(waitFor(() -> {
			AndroidDevice attached = AdbManager.getInstance().findDevice("adb:list-1", "127.0.0.1:5037");
			return attached != null && attached.getProperties().containsKey("ro.product.model");
		}));

		String xml = DeviceListBuilder.documentToString(DeviceListBuilder.buildDevicesDocument());
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertEquals("devices", root.getTagName());
		Element listed = null;
		NodeList devices = root.getElementsByTagName("device");
		for (int i = 0; i < devices.getLength(); i++) {
			if ("list-1".equals(((Element) devices.item(i)).getAttribute("serialnumber")))
				listed = (Element) devices.item(i);
		}
		assertNotNull(listed, xml);
		assertEquals("android", listed.getAttribute("os"));
		assertEquals("standin", listed.getAttribute("model"));
		// The device was found through adb only and never added through getOrCreateDevice, so both
		// flags are false.
		assertEquals("false", listed.getAttribute("remote"));
		assertEquals("false", listed.getAttribute("added"));
	}
}
