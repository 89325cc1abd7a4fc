package com.torlelin.device.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.torlelin.device.ios.usbmux.Port;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;
import com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.usbmuxd.UsbmuxdServer;

/** The properties of a USB iOS device (for the device list), read from its lockdown service through usbmux. */
@Timeout(60)
class IosDeviceUtilsTest {

	/** The device's lockdown service: answers GetValue for the keys it knows. */
	private static Thread lockdown(ServerSocket service, Map<String, String> values) {
		// One connection only. Each request is answered until the client closes, which ends the
		// loop through the exception.
		Thread t = new Thread(() -> {
			try (Socket s = service.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				while (true) {
					// A message is a 4-byte big-endian length (DataInputStream byte order)
					// followed by that many bytes of plist.
					byte[] request = new byte[in.readInt()];
					in.readFully(request);
					String key = ((NSDictionary) PropertyListParser.parse(request)).get("Key").toString();
					NSDictionary reply = new NSDictionary();
					reply.put("Key", key);
					// A key not in the map is answered without Value, the way a device answers a
					// property it lacks.
					if (values.containsKey(key))
						reply.put("Value", values.get(key));
					byte[] body = reply.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
					out.writeInt(body.length);
					out.write(body);
					out.flush();
				}
			} catch (Exception end) {
				// the client closed the connection
			}
		});
		// Daemon, so the thread that stays blocked in accept or read cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void propertiesComeFromTheDevicesLockdownService(@TempDir File settings) throws Exception {
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("iosdeviceutilstest");
		UsbmuxdServer mux = new UsbmuxdServer(0);
		int muxPort = mux.start();
		// Loopback with a backlog of 1, since the lockdown thread accepts a single client.
		try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			UsbmuxdServer.Device attached = mux.attach("00008030aabbcc");
			// usbmux connections to the device's lockdown port are relayed to this local socket.
			attached.services.put(Port.LOCKDOWN.getPort(), service.getLocalPort());
			lockdown(service, Map.of("ProductType", "iPhone9,1", "ProductVersion", "12.4"));
			IosDevice device = new IosDevice(attached.id, 0, "00008030aabbcc", 0L);
			device.setHost("127.0.0.1", muxPort, false);
			// The device is looked up by serial in the shared registry. It is removed in finally
			// so other tests never see it.
			IosDeviceRegistry.getInstance().getDevices().add(device);
			try {
				Map<String, String> props = IosDeviceUtils.getDeviceProperties("00008030aabbcc");
				assertEquals("iPhone9,1", props.get("DEVICE_TYPE"));
				assertEquals("12.4", props.get("PRODUCT_VERSION"));
				// A property the service has no value for is left out of the map, not put in with
				// a null value.
				assertFalse(props.containsKey("DEVICE_NAME"), props.toString());
			} finally {
				IosDeviceRegistry.getInstance().getDevices().remove(device);
			}
			// An unknown serial gives an empty map rather than an exception.
			assertTrue(IosDeviceUtils.getDeviceProperties("unknown-serial").isEmpty());
		} finally {
			mux.stop();
		}
	}
}
