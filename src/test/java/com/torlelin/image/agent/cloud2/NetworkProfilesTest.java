package com.torlelin.image.agent.cloud2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.network.NetworkConditionsManager;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;
import stubs.cloud.CloudServerStandIn;

/** Network-condition profiles on a reserved cloud device, as the agent's setNetworkConditions runs them. */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class NetworkProfilesTest {

	@Test
	void aProfileIsAppliedOnTheCloudServerAndATimedOneEnds(@TempDir File settings) throws Exception {
		// The temp folder is set before init so that the settings are written there.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("networkprofilestest");
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// The phone behind the cloud agent: its WiFi address (ip addr) is the profile's target.
		StandInDevice phone = new StandInDevice("dev1", 480, 800);
		phone.wlanAddress = "127.0.0.2";
		// The phone is listed by the fixture before the server reports it, so the cloud device has
		// a handset to match.
		AdbStandInFixture.start().add(phone);
		CloudServerStandIn server = new CloudServerStandIn(0);
		server.getFacade().addProject("1", "Default");
		server.getFacade().addUser("admin", "secret", "Admin", "1");
		CloudServerDeviceInfo record = server.getFacade().addDevice("dev1", "Android", "Pixel", "online");
		record.setAgentHost("127.0.0.2"); // a loopback agent at 127.0.0.1 counts as a local device
		record.setAgentPort("8091");
		for (String name : new String[] { "3G slow", "LTE" }) {
			CloudServerNVProfile profile = new CloudServerNVProfile();
			// Id and name are the same, so the names passed below select the profiles.
			profile.setId(name);
			profile.setName(name);
			server.getFacade().addNVProfile(profile);
		}
		server.start();
		try {
			String url = new ServerConfig("127.0.0.1:" + server.getPort() + ":admin:secret:true:false:1").toString();
			CloudServerManager.getInstance().addServer(new ServerConfig(url));
			DeviceRecord entry = DeviceUtils.toDeviceRecords(new HashSet<>(CloudServerManager.getInstance().getDevices(url)), url).get(0);
			CloudServerManager.getInstance().reserveDevice(entry);

			// 5037 is the usual adb server port.
			LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
			// find gives null until the fixture lists dev1, so the handler is made only after
			// that.
			assertTrue(AdbStandInFixture.waitFor(() -> AdbStandInFixture.find(bridge, "dev1") != null));
			BaseDevice2 device = AdbManager.createDeviceHandler(AdbStandInFixture.find(bridge, "dev1"));
			device.getDeviceInfo().updateFromCloudInfo(record); // as CloudServerMonitor does for a listed device

			NetworkConditionsManager profiles = NetworkConditionsManager.getInstance();
			profiles.setNetworkConditions(device, "3G slow");
			// The server records the profile as "name on address", with the address taken from
			// wlanAddress.
			assertEquals("3G slow on 127.0.0.2", server.getFacade().getAppliedProfile("dev1"));
			// The timed profile lasts 1000 ms. After that the endless profile set before it is
			// applied again.
			profiles.setNetworkConditionsTimed(device, "LTE", 1000);
			assertEquals("LTE on 127.0.0.2", server.getFacade().getAppliedProfile("dev1"));
			// when the time is up, the endless profile comes back
			assertTrue(AdbStandInFixture.waitFor(() -> "3G slow on 127.0.0.2".equals(server.getFacade().getAppliedProfile("dev1"))));
			// Once the previous profile is restored, nothing stays pending for the device.
			assertFalse(profiles.hasPendingProfile("dev1"));
			// An empty name clears the profile, leaving none applied on the server.
			profiles.setNetworkConditions(device, "");
			assertNull(server.getFacade().getAppliedProfile("dev1"));
		} finally {
			// The server stops even when an assertion fails.
			server.stop();
		}
	}
}
