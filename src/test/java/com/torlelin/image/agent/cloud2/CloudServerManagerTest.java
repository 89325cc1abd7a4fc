package com.torlelin.image.agent.cloud2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.imagestudio.ServerConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.cloud.CloudServerStandIn;

class CloudServerManagerTest {
	private CloudServerStandIn server;
	private String url;

	@BeforeEach
	void connect() throws Exception {
		server = new CloudServerStandIn(0);
		server.getFacade().addProject("1", "Default");
		server.getFacade().addUser("admin", "secret", "Admin", "1");
		server.getFacade().addDevice("dev1", "android", "Pixel", "online");
		CloudServerSim sim = new CloudServerSim();
		sim.setId(7L);
		sim.setName("Operator A");
		server.getFacade().addSim("agent1", sim);
		CloudServerNVProfile profile = new CloudServerNVProfile();
		profile.setId("3");
		profile.setName("3G slow");
		server.getFacade().addNVProfile(profile);
		server.start();
		ServerConfig config = new ServerConfig("127.0.0.1:" + server.getPort() + ":admin:secret:true:false:1");
		url = config.toString();
		CloudServerManager.getInstance().addServer(config);
	}

	@AfterEach
	void disconnect() {
		CloudServerManager.getInstance().removeServer(url);
		server.stop();
	}

	@Test
	void reservesUsesAndReleasesACloudDevice() {
		CloudServerManager manager = CloudServerManager.getInstance();
		assertTrue(manager.isServerReady(url));
		DeviceRecord entry = DeviceUtils.toDeviceRecords(new HashSet<>(manager.getDevices(url)), url).get(0);
		assertEquals("dev1", entry.getDeviceId());

		manager.reserveDevice(entry);
		assertEquals("admin", serverDevice("dev1").getOwnerUsername());
		CloudServerController.CONTROLLER.configureSim("dev1", "+100", 5);
		CloudServerController.CONTROLLER.updateProfile("dev1", "+100", "hello");
		assertEquals(Arrays.asList("call dev1 from +100 for 5s", "sms dev1 from +100: hello"), server.getFacade().getCalls());

		manager.releaseDevice(entry, false);
		assertNull(serverDevice("dev1").getOwnerUsername());
	}

	@Test
	void simCardsAndNetworkProfilesComeFromTheServer() {
		assertEquals("Operator A", CloudServerManager.getInstance().getAllSimCardForAgent("agent1").get(0).getName());
		Map<String, ?> reply = new Controller("clientID:Java:test").getNVProfiles();
		assertTrue(Arrays.asList((String[]) reply.get("textArray")).contains("3G slow"), reply.toString());
	}

	@Test
	void theLicenceServerRefusesTheClient() {
		assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, CloudServerManager.getInstance().getLicenseInfo(url));
		assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, CloudServerManager.getInstance().getLicense(url));
	}

	private CloudServerDeviceInfo serverDevice(String id) {
		return CloudServerManager.getInstance().getDevices(url).stream().filter(d -> id.equals(d.getDeviceId())).findFirst().get();
	}
}
