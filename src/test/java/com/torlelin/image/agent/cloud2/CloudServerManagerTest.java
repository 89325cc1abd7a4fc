package com.torlelin.image.agent.cloud2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.cloudserver.api.CloudServerNVProfile;
import com.torlelin.cloudserver.api.CloudServerSim;
import com.torlelin.device.AgentRegistry;
import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloud.CloudAgentStandIn;
import stubs.cloud.CloudServerStandIn;

@Timeout(value = 60, unit = TimeUnit.SECONDS)
class CloudServerManagerTest {
	private CloudServerStandIn server;
	private String url;

	/**
	 * Static and started once, because every test's device points at this agent's port.
	 */
	private static CloudAgentStandIn agent;

	@BeforeAll
	static void startProgram(@TempDir File settings) throws Exception {
		// As the program's start does, with the settings in a fresh folder; the licence stays unvalidated.
		System.setProperty("java.io.tmpdir", settings.getAbsolutePath());
		AppConfiguration.init("servermanagertest"); // a name with "cloud" would put the settings in the working folder
		// An unvalidated licence is installed before any cloud call, so that licence-dependent
		// paths see a current licence.
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		agent = new CloudAgentStandIn(0);
		agent.start();
	}

	@AfterAll
	static void stopAgent() {
		agent.stop();
	}

	@BeforeEach
	void connect() throws Exception {
		server = new CloudServerStandIn(0);
		server.getFacade().addProject("1", "Default");
		server.getFacade().addUser("admin", "secret", "Admin", "1");
		CloudServerDeviceInfo dev1 = server.getFacade().addDevice("dev1", "Android", "Pixel", "online");
		dev1.setAgentHost("127.0.0.1");
		dev1.setAgentPort(String.valueOf(agent.getPort()));
		CloudServerSim sim = new CloudServerSim();
		sim.setId(7L);
		sim.setName("Operator A");
		server.getFacade().addSim("agent1", sim);
		CloudServerNVProfile profile = new CloudServerNVProfile();
		profile.setId("3");
		profile.setName("3G slow");
		server.getFacade().addNVProfile(profile);
		server.start();
		// The config string is colon-separated, starting with host, port, user and password; its
		// toString() is the key the manager uses for this server.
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
		// The device list is turned into records for this server's key; "dev1" is the only device.
		DeviceRecord entry = DeviceUtils.toDeviceRecords(new HashSet<>(manager.getDevices(url)), url).get(0);
		assertEquals("dev1", entry.getDeviceId());
		// The cached list that the agent's device queries read, and the device's cloud agent, reached by the program.
		assertEquals("dev1", CloudServerCache.CACHE.findDevice("dev1").getDeviceId());
		assertEquals("20.1", AgentRegistry.getInstance().agentFor("127.0.0.1:" + agent.getPort()).getService().getVersion());

		manager.reserveDevice(entry);
		// Reserving records the logged-in user as the device owner on the server.
		assertEquals("admin", serverDevice("dev1").getOwnerUsername());
		CloudServerController.CONTROLLER.initiateCall("dev1", "+100", 5);
		CloudServerController.CONTROLLER.initiateSms("dev1", "+100", "hello");
		// The server logs calls and SMS in the order they arrive; both reach it only because dev1
		// is reserved.
		assertEquals(Arrays.asList("call dev1 from +100 for 5s", "sms dev1 from +100: hello"), server.getFacade().getCalls());

		manager.releaseDevice(entry, false);
		// Releasing clears the owner on the server.
		assertNull(serverDevice("dev1").getOwnerUsername());
	}

	@Test
	void aReleaseThatDoesNotReachTheServerFailsForTheCaller() {
		CloudServerManager manager = CloudServerManager.getInstance();
		DeviceRecord entry = DeviceUtils.toDeviceRecords(new HashSet<>(manager.getDevices(url)), url).get(0);
		manager.reserveDevice(entry);
		// Stopping the server after the reservation makes the release unable to reach it.
		server.stop();

		assertThrows(RuntimeException.class, () -> manager.releaseDevice(entry, false));
		// The current-server release reports the same failure as false instead of throwing.
		assertFalse(manager.releaseDeviceOnCurrentServer("dev1"));
	}

	@Test
	void installsACloudApplicationOnTheReservedDevice() {
		CloudServerApplicationInfo info = new CloudServerApplicationInfo();
		info.setId(9L);
		info.setName("Demo");
		info.setPackageName("com.example.demo");
		info.setOsType("android");
		info.setVersion("1.0");
		info.setCameraSupport(false);
		server.getFacade().addApplication(info);
		CloudServerManager manager = CloudServerManager.getInstance();
		DeviceRecord entry = DeviceUtils.toDeviceRecords(new HashSet<>(manager.getDevices(url)), url).get(0);
		manager.reserveDevice(entry);

		// The sync pulls the server's application list into the repository, grouped by name;
		// "Demo" has one package.
		CloudApplicationsLoader.getInstance().syncApplications();
		AppPackage demo = AppRepository.getInstance().getCloudApplications().get("Demo").get(0);
		CloudEvent.getForCurrentUser().installCloudApplicationByID(demo.getId(), "dev1", false, false, null);

		// The server records the package name as installed on dev1.
		assertEquals(Collections.singleton("com.example.demo"), server.getFacade().getInstalled("dev1"));
		manager.releaseDevice(entry, false);
	}

	@Test
	void simCardsAndNetworkProfilesComeFromTheServer() {
		assertEquals("Operator A", CloudServerManager.getInstance().getAllSimCardForAgent("agent1").get(0).getName());
		// The client id has three colon-separated parts; this client sets no cloud device, so the
		// call below is refused.
		Controller controller = new Controller("clientID:Java:test");
		Map<String, ?> reply = controller.getNVProfiles();
		// Network profiles come back as a "textArray" of names.
		assertTrue(Arrays.asList((String[]) reply.get("textArray")).contains("3G slow"), reply.toString());
		// Calls and SMS go only to a cloud device that the client has set (behind the device licence check).
		assertEquals(false, controller.receiveIncomingCall("+100", 5).get("status"));
		// The refused call never reaches the server's call log.
		assertTrue(server.getFacade().getCalls().isEmpty());
	}

	/** The studio's settings dialog checks a server this way before it is stored; the live connection keeps its own user. */
	@Test
	void theSettingsCheckListsTheProjectsABadPasswordBlocksAccessAndTheLoginUnblocksIt() {
		server.getFacade().addUser("bob", "pw", "User", "1");
		CloudServerManager manager = CloudServerManager.getInstance();
		// Checks bob's credentials without storing them; the project id "1" resolves to its name.
		CloudConnectionStatus status = manager.getConnectionStatus(new ServerConfig("127.0.0.1:" + server.getPort() + ":bob:pw:true:false:1"), true);
		assertTrue(status.isConnected());
		assertEquals("Default", status.getProjectName("1"));
		// The live connection for url still belongs to admin after bob's check.
		assertEquals("admin", manager.getUserInfo(url).getUsername());

		try {
			status = manager.getConnectionStatus(new ServerConfig("127.0.0.1:" + server.getPort() + ":admin:wrong:true:false:1"), true);
			assertEquals(ConnectionError.BAD_CREDENTIALS, status.getError());
			// The wrong password sets a static flag, so access stays blocked across every server
			// until something clears it.
			assertTrue(CloudServerManager.accessBlocked);
			// the login with the right settings (as at the next start) unblocks it
			manager.addServer(new ServerConfig(url));
			assertFalse(CloudServerManager.accessBlocked);
			assertEquals("admin", manager.getUserInfo(url).getUsername());
		} finally {
			// Always clears the flag so that a failed assertion cannot leave later tests blocked.
			manager.unblockAccess();
		}
	}

	@Test
	void aServerThatIsDownAtTheLoginIsKeptAsDisconnected() {
		server.stop();
		CloudServerManager manager = CloudServerManager.getInstance();
		manager.addServer(new ServerConfig(url));
		// kept as the disconnected marker, which monitoring connects again later
		assertNull(manager.getServer(url));
		assertEquals(ConnectionState2.Disconnected, manager.getServerStatus(url));
	}

	@Test
	void theLicenceServerRefusesTheClient() {
		assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, CloudServerManager.getInstance().getLicenseInfo(url));
		assertEquals(CloudServerLicenseInfo.LICENSE_ACCESS_DENIED_CANNOT_CHECK_LICENSE, CloudServerManager.getInstance().getLicense(url));
	}

	private CloudServerDeviceInfo serverDevice(String id) {
		// Reads the device fresh from the server through the manager; get() throws if the id is
		// absent.
		return CloudServerManager.getInstance().getDevices(url).stream().filter(d -> id.equals(d.getDeviceId())).findFirst().get();
	}
}
