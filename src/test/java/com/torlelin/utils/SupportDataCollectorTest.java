package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportDataCollectorTest {

	@Test
	void reportSettingsLogsAndProjectGoIntoTheArchive(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		// user.home is redirected too, so nothing is written into the real home folder.
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		AppConfiguration.getInstance().setProperty("commandTimeOut", "5");
		// A log in the settings folder is expected in the archive as "studio.log".
		Files.writeString(new File(ProductSettings.getConfigFile(), "studio.log").toPath(), "started\n");
		// the licence as the start leaves it when nothing validated it
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		// This project is expected in the archive under proj_dir_project1.
		ProjectManager.getInstance().createNewProject();

		File zip = tmp.resolve("support.zip").toFile();
		// The three text arguments go into information.txt under labels, which are checked below.
		SupportDataCollector.collectSupportData(true, zip, null, null, "tap login", "logged in", "app closed", null,
				false, false, false, false);

		// Closing the archive via try-with-resources releases the file before the temp folder is
		// removed.
		try (ZipFile archive = new ZipFile(zip)) {
			Set<String> names = new HashSet<>();
			archive.stream().map(ZipEntry::getName).forEach(names::add);
			assertTrue(names.containsAll(Set.of("information.txt", "app.properties", "studio.log", "proj_dir_project1/.project")), names.toString());
			String info = new String(archive.getInputStream(archive.getEntry("information.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(info.contains("Scenario: tap login") && info.contains("Actual Results: app closed"), info);
		}
	}
}
