package com.torlelin.image.agent.commands;

import static com.torlelin.device.AdbStandInFixture.find;
import static com.torlelin.device.AdbStandInFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.AdbManager;
import com.torlelin.device.AdbStandInFixture;
import com.torlelin.device.BaseDevice2;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.LocalDeviceBridge;
import com.torlelin.image.agent.CommandResult2;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.application.InstallCommand;
import com.torlelin.image.agent.commands.sim.GetSimCardsCommand;
import com.torlelin.image.agent.commands.sim.SetSimCardCommand;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.adb.StandInDevice;

/**
 * The Controller's device commands on an Android stand-in. Choosing an Android device through the Controller
 * meets the licence check, which refuses here; so these begin behind it and run the commands on the listed
 * device as Controller.executeCommand runs them (the device's serial as the first argument).
 */
@Timeout(60)
class AgentCommandsTest {
	@TempDir
	static File programFolder;
	private static String programDir;
	private static BaseDevice2 device;

	@BeforeAll
	static void start() throws Exception {
		AppConfiguration.init("agentcommandstest");
		AdbStandInFixture.start().add(new StandInDevice("commands-1", 480, 800));
		LocalDeviceBridge bridge = new LocalDeviceBridge(null, false, "127.0.0.1", 5037);
		// Commands need the device both listed and online, so the setup waits for both.
		assertTrue(waitFor(() -> find(bridge, "commands-1") != null && find(bridge, "commands-1").isOnline()));
		// The returned path is put back as user.dir once all tests have run.
		programDir = AdbStandInFixture.useAdbClient(programFolder);
		device = AdbManager.createDeviceHandler(find(bridge, "commands-1"));
		// The commands look the serial up in the DeviceManager, so the device must be registered
		// there.
		DeviceManager.getInstance().addDevice(device);
	}

	@AfterAll
	static void stop() {
		System.setProperty("user.dir", programDir);
	}

	private static CommandResult2 run(BaseCommand command) {
		// The argument goes in before execute, and the status is read only after it.
		command.addArgument("commands-1");
		command.execute();
		return command.getStatus();
	}

	@Test
	void installPutsTheApkOnTheDevice() throws Exception {
		File apk = AdbStandInFixture.apk(programFolder, "com.example.notes", "1.2");
		CommandResult2 installed = run(new InstallCommand(new CommandResult2(), 5, apk.getPath(), false, false, false, null));
		assertTrue(installed.isStatus());
		// Package and version are read from the apk itself.
		assertEquals("com.example.notes", installed.getExtras().get("Package"));
		assertEquals("1.2", installed.getExtras().get("Version"));
		// The install is confirmed on the device, not only by the command's status.
		String packages = device.runShellCommand("pm list packages");
		assertTrue(packages.contains("package:com.example.notes"), packages);

		// A missing file makes execute throw, rather than returning a false status.
		InternalException missing = assertThrows(InternalException.class,
				() -> run(new InstallCommand(new CommandResult2(), 5, new File(programFolder, "none.apk").getPath(), false, false, false, null)));
		assertTrue(missing.getMessage().startsWith("Application file not found"), missing.getMessage());
	}

	@Test
	void simCardsAnswerForCloudDevicesOnly() {
		// Both SIM commands refuse a non-cloud device with the same message.
		for (BaseCommand sim : new BaseCommand[] {new GetSimCardsCommand(new CommandResult2(), false, 5),
				new SetSimCardCommand(new CommandResult2(), "sim-1", 5)}) {
			InternalException refused = assertThrows(InternalException.class, () -> run(sim));
			assertEquals("SIM cards are available on cloud devices only", refused.getMessage());
		}
	}
}
