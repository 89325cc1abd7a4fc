/*
 * Checks that loading a .cod file to a BlackBerry fails when the loader never reports completion.
 * The deployer singleton is initialised under fresh temp settings, the loader it locates is made
 * executable, and the load must throw a RuntimeException instead of returning.
 */
package com.torlelin.image.agent.blackberry;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading a file to a BlackBerry through the loader (the test's JavaLoader.exe, which finds no device). */
class BlackberryAgentDeployerTest {

	@Test
	void aLoadTheLoaderNeverReportsDoneFails(@TempDir Path tmp) throws Exception {
		// AppConfiguration.init reads tmpdir for its settings folder, so the property must be set
		// before it.
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("bbdeployertest");
		BlackberryAgentDeployer deployer = BlackberryAgentDeployer.getInstance();
		deployer.init();
		// The located loader must be executable, or the failure would come from not being able to
		// start it rather than from the missing report.
		deployer.locateExecutable().setExecutable(true);
		File cod = Files.writeString(tmp.resolve("app.cod"), "cod").toFile();
		// The loader finds no device and never reports done, so loadFile must throw instead of
		// waiting or returning normally.
		assertThrows(RuntimeException.class, () -> deployer.loadFile("2100000A", null, cod.getAbsolutePath()));
	}
}
