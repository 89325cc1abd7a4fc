package imagestudio.app.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torlelin.device.DeviceUtils;
import com.torlelin.image.agent.ImageStudioBridge;
import com.torlelin.imagestudio.model.AppConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsLoaderTest {

	@Test
	void theLanguageFilesOfAnAppInTheApplicationsFolderAreExtracted(@TempDir Path tmp) throws Exception {
		System.setProperty("java.io.tmpdir", tmp.toString());
		AppConfiguration.init("studiotest");
		// The file is named package then version; loadSettings finds it by the package
		// "com.example.sample" alone.
		File ipa = new File(DeviceUtils.getApkDirectory(), "com.example.sample.1.2.ipa");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
			for (String lang : new String[] { "en", "fr" }) {
				// One Localizable.strings per language folder. Its key in the result is the name
				// before ".lproj".
				zip.putNextEntry(new ZipEntry("Payload/Sample.app/" + lang + ".lproj/Localizable.strings"));
				zip.write(("\"hello\" = \"" + lang + "\";").getBytes(StandardCharsets.UTF_8));
			}
			// An entry outside any .lproj folder is not a language and must not appear among the
			// keys.
			zip.putNextEntry(new ZipEntry("Payload/Sample.app/Info.plist"));
		}
		File out = tmp.resolve("lang").toFile();

		// as the agent's command asks the studio for them
		Map<String, String> files = new ImageStudioBridge().loadSettings(out.getPath(), "com.example.sample", false);
		assertEquals(Set.of("en", "fr"), files.keySet());
		assertEquals("\"hello\" = \"fr\";", Files.readString(new File(files.get("fr")).toPath()));
		// An app missing for the package gives null, not an empty map.
		assertNull(new ImageStudioBridge().loadSettings(out.getPath(), "com.example.missing", false));
	}
}
