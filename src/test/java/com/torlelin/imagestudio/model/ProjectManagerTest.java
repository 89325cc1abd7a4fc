package com.torlelin.imagestudio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.DeviceType;
import com.torlelin.image.Domain;
import com.torlelin.image.DomainWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectManagerTest {

	@Test
	void aNewProjectIsSavedAndLoadedAgainWithItsZones(@TempDir Path tmp) {
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		// ProjectManager is a shared instance; each test points user.home at its own folder before
		// using it.
		ProjectManager manager = ProjectManager.getInstance();

		// With an empty workspace the new project lands in workspace/project1 under user.home.
		manager.createNewProject();
		FileProject project = (FileProject) manager.getCurrentProject();
		File dir = tmp.resolve("workspace").resolve("project1").toFile();
		assertEquals(dir, project.getDirectory());
		assertTrue(manager.isProjectDirectory(dir));
		// The new project heads the recent list, stored as an absolute path.
		assertEquals(dir.getAbsolutePath(), manager.getRecentProjects().get(0));

		// A domain file in the project folder becomes a zone named after its domain; "default"
		// exists without a file.
		DomainWriter.save(new Domain(new File(dir, "login.xml"), "login", new ArrayList<>(), null));
		project.setDescription("sample app");
		project.setPlatform(DeviceType.ANDROID);
		project.setLastZone("login");
		// saveProject must persist description, platform and last zone, since load reads all three
		// back.
		project.saveProject();

		FileProject loaded = FileProject.load(dir);
		assertEquals("sample app", loaded.getDescription());
		assertEquals(DeviceType.ANDROID, loaded.getPlatform());
		assertEquals("login", loaded.getLastZone());
		ZoneManager zones = ZoneManager.create(loaded, false);
		assertEquals(Set.of("default", "login"), Set.of(zones.getNames()));
		// the project's last zone comes first
		assertEquals("login", zones.getNames()[0]);
	}

	@Test
	void zonesThatIncludeEachOtherAreLoaded(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		System.setProperty("user.home", tmp.toString());
		AppConfiguration.init("studiotest");
		ProjectManager manager = ProjectManager.getInstance();
		manager.createNewProject();
		FileProject project = (FileProject) manager.getCurrentProject();
		File dir = project.getDirectory();
		// login and menu include each other, so loading has to stop at the cycle and still yield
		// both zones.
		Files.writeString(new File(dir, "login.xml").toPath(), "<domain name='login'><include file='menu.xml'/></domain>");
		Files.writeString(new File(dir, "menu.xml").toPath(), "<domain name='menu'><include file='login.xml'/></domain>");
		project.saveProject();

		ZoneManager zones = ZoneManager.create(FileProject.load(dir), false);
		assertTrue(Set.of(zones.getNames()).containsAll(Set.of("login", "menu")));
		// Neither file declares tags, so following the cyclic include adds none to login.
		assertTrue(zones.findByName("login").getTags().isEmpty());
	}
}
