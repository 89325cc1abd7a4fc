package com.torlelin.filemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.CommandResult2;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalClientFileMappingTest {

	@Test
	void aClientsFoldersMapIntoTheSessionFolderAndItsFilesBack(@TempDir Path tmp) {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		// The session folder takes the part of the client id after the first hyphen:
		// "client7-CLOUD-SID42" gives "CLOUD-SID42".
		ExternalClientFileMapping mapping = new ExternalClientFileMapping("client7-CLOUD-SID42");
		assertTrue(mapping.getSessionDirectory().endsWith("CLOUD-SID42"));

		// Creates a local folder for the client's folder and returns its path.
		String local = mapping.createFileMapping("C:/reports/run1");
		assertTrue(new File(local).isDirectory());
		assertEquals(local, mapping.resolveExternalFile("C:/reports/run1"));
		// A path with no mapping comes back unchanged.
		assertEquals("D:/other.txt", mapping.resolveExternalFile("D:/other.txt"));

		// a file the agent writes in the mapped folder goes back to the client under its own path
		String shot = new File(local, "shot.png").getPath();
		CommandResult2 result = new CommandResult2();
		mapping.addAdditionalHeadlessInfo(result, shot, false);
		// A local file under the mapped folder maps back to the client folder plus the same file
		// name.
		assertEquals(new File("C:/reports/run1", "shot.png").toString(), result.getExtras().get("client-file"));
		assertEquals(mapping.getRelativePath(shot), result.getExtras().get("remote-file"));
		// The remote path is relative and starts with the session folder's name.
		assertTrue(((String) result.getExtras().get("remote-file")).startsWith("CLOUD-SID42"));
	}

	@Test
	void aMappingOutsideTheSessionFolderLeavesTheOthersFound(@TempDir Path tmp) {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		ExternalClientFileMapping mapping = new ExternalClientFileMapping("client7-CLOUD-SID42");
		String local = mapping.createFileMapping("C:/reports/run1");
		// This mapping points outside the session folder. The test checks that the first mapping
		// still resolves.
		mapping.addExternalClientToLocalMachineMapping("C:/reports/run2", tmp.resolve("elsewhere").toString());

		assertEquals(new File("C:/reports/run1", "shot.png").toString(), mapping.findExternalClientPath(new File(local, "shot.png").getPath()));
	}
}
