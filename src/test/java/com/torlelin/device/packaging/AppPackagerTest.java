package com.torlelin.device.packaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceUtils;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A BlackBerry .cod is packaged into the applications folder with its properties. */
class AppPackagerTest {

	@Test
	void codFileIsCopiedWithItsProperties(@TempDir File dir) throws Exception {
		// Settings and application folders are created under this test's temporary folder.
		System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
		AppConfiguration.init("apppackagertest");
		File cod = new File(dir, "game.cod");
		Files.write(cod.toPath(), new byte[] { 7, 8, 9 });

		// packageFile reports success with true.
		assertTrue(AppPackager.packageFile(cod));
		File apk = DeviceUtils.getApkDirectory();
		// In a fresh folder the copy is named game.1.cod. Its properties use the same base name.
		assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(new File(apk, "game.1.cod").toPath()));
		Properties props = new Properties();
		try (FileReader in = new FileReader(new File(apk, "game.1.properties"))) {
			props.load(in);
		}
		assertEquals("game", props.getProperty("appName"));
		// A .cod file is recorded as a BlackBerry application.
		assertEquals(DeviceType.BB.toString(), props.getProperty("type"));

	}
}
